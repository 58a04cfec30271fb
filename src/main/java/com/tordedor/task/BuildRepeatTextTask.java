/*
 * Builds a readable description of a reminder's repeat rule on a worker thread and hands it, with
 * a seven-slot day selection, to the launching context. The three Integer arguments are the
 * reminder id, repeat value and repeat type. For the day-of-week type the text is built from
 * stored occurrences, and the same names are parsed back into selectedDays. notifyResult passes
 * the selectedDays field, so it stays all false for any other type.
 */
package com.tordedor.task;

import android.content.Context;
import android.os.AsyncTask;

import com.tordedor.R;
import com.tordedor.model.Occurrence;
import com.tordedor.util.Analytics;
import com.tordedor.util.BackupValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BuildRepeatTextTask extends AsyncTask<Integer, Integer, String>{

    private Context context;
    private RepeatTextListener listener;
    private boolean[] selectedDays = new boolean[7];

    public interface RepeatTextListener{
        void onTextReady(String repeatText, boolean[] selectedDays);
    }

    public BuildRepeatTextTask(Context context) {
        this.context = context;
        // The context must implement RepeatTextListener; otherwise this cast throws
        // ClassCastException at construction.
        listener = (RepeatTextListener) context;
    }

    private boolean[] parseDays(String daysList){
        boolean[] selectedDays;
        try {
            // split drops trailing empty strings, so the trailing space left by buildRepeatText
            // adds no extra part.
            String[] parts = daysList.split(" ");
            String[] weekdays = context.getResources().getStringArray(R.array.days_of_week_short_name);
            List<String> days = new ArrayList<>(Arrays.asList(weekdays));
            int position;
            for (String part: parts){
                // Each part's index in the short-name array is its slot, so slot order follows
                // that resource. A part not in the array gives -1, the write throws, and the catch
                // returns a fresh all-false array.
                position = days.indexOf(part);
                this.selectedDays[position] = true;
            }
            selectedDays = this.selectedDays;
        }catch (Exception e){
            selectedDays = new boolean[7];
        }
        return selectedDays;
    }

    // values: reminder id, repeat value, repeat type
    protected String buildRepeatText(Integer... values) {
        String text;
        try {
            int id = values[0];
            int repeatValue = values[1];
            int repeatType = values[2];

            switch (repeatType) {
                case 1:
                    // Types 1 to 5 produce the every string, the number and a unit; type 2 with
                    // value 3 gives every, then 3, then the days unit, separated by spaces.
                    text = context.getResources().getString(R.string.every) + " "
                            + repeatValue + " " + context.getResources().getString(R.string.number_of_hours);
                    break;

                case 2:
                    text = context.getResources().getString(R.string.every) + " "
                            + repeatValue + " " + context.getResources().getString(R.string.number_of_days);
                    break;

                case 3:
                    text = context.getResources().getString(R.string.every) + " "
                            + repeatValue + " " + context.getResources().getString(R.string.number_of_weeks);
                    break;

                case 4:
                    text = context.getResources().getString(R.string.every) + " "
                            + repeatValue + " " + context.getResources().getString(R.string.number_of_months);
                    break;

                case 5:
                    text = context.getResources().getString(R.string.every) + " "
                            + repeatValue + " " + context.getResources().getString(R.string.number_of_years);
                    break;

                case 6:
                    BackupValidator dbHelper = new BackupValidator(context);
                    ArrayList<Occurrence> list = dbHelper.getDayOccurrences(id);
                    StringBuffer buffer = new StringBuffer();
                    for (Occurrence oc : list){
                        // Each occurrence adds its day's short name and a space, in the order
                        // getDayOccurrences returns them.
                        buffer.append(Analytics.getDayShortName(oc.getTime()));
                        buffer.append(" ");
                    }
                    selectedDays = parseDays(buffer.toString());
                    text = buffer.toString().trim();
                    break;

                default:
                    // An unknown type or any exception gives empty text, which is still passed to
                    // the listener.
                    text = new String();
                    break;
            }
        }catch (Exception e){
            Analytics.logException(e);
            text = new String();
        }
        return text;
    }

    protected void notifyResult(String text) {
        super.onPostExecute(text);
        if (listener != null){
            listener.onTextReady(text, selectedDays);
        }
    }

    @Override
    protected String doInBackground(Integer... params) {
        return buildRepeatText(params);
    }

    @Override
    protected void onPostExecute(String text) {
        notifyResult(text);
    }
}
