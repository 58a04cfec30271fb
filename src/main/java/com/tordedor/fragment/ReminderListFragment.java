/*
 * Shows one list of reminders, selected by the int argument "code" that is passed to
 * LoadRemindersTask, with a search box in the options menu that filters the list by name.
 * loadReminders runs from onActivityCreated and the host can call it again. Each load first
 * collapses the search. The callback then stores the full result in reminders, sorts it, and
 * either refreshes the current adapter or builds a new one. Typing in the search box swaps the
 * adapter's list for a filtered copy of reminders, and collapsing the search puts the full list
 * back. The host must be a ReminderListTabsActivity, because both onAttach overloads cast to it.
 */
package com.tordedor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordedor.R;
import com.tordedor.ReminderListTabsActivity;
import com.tordedor.adapter.ReminderAdapter;
import com.tordedor.model.Reminder;
import com.tordedor.util.ReminderComparator;
import com.tordedor.util.Analytics;
import com.tordedor.task.LoadRemindersTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReminderListFragment extends Fragment implements SearchView.OnQueryTextListener {

    private RecyclerView recyclerView;
    private ReminderListTabsActivity activity;
    private TextView emptyText;
    private ReminderAdapter adapter;
    /**
     * Unfiltered result of the last load. Search filters from it and collapsing the search
     * restores it. It is null until the first load returns, or after a load that returned null.
     */
    public ArrayList<Reminder> reminders;
    private ProgressBar progressBar;
    private MenuItem searchItem;

    /**
     * Case-insensitive substring match on the reminder name. An empty query matches every
     * reminder, and no loaded list gives an empty result.
     */
    private List<Reminder> filterReminders(String query) {
        List<Reminder> filteredReminders = new ArrayList<>();
        if (reminders != null) {
            // Both sides are lower-cased, so the query "Milk" matches a reminder named "Buy milk".
            query = query.toLowerCase();

            for (Reminder reminder : reminders) {
                String text = reminder.getName().toLowerCase();
                if (text.contains(query)) {
                    filteredReminders.add(reminder);
                }
            }
        }

        return filteredReminders;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (ReminderListTabsActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu would not run, and searchItem would never be set.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_expired_reminder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.rvReminder);
        emptyText = (TextView) view.findViewById(R.id.txtNoReminders);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    LoadRemindersTask.RemindersListener loadCallback = new LoadRemindersTask.RemindersListener() {
        @Override
        public void onLoaded(ArrayList<Reminder> result) {
            // Stored before the null checks, so a null result also clears the list that search
            // works from.
            reminders = result;
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (result == null || activity == null || emptyText == null || recyclerView == null) {
                return;
            }

            // Sort the reminders
            Collections.sort(result,
                    new ReminderComparator());
            if (result.size() != 0) {
                emptyText.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }

            // On reload the existing adapter is updated instead of being replaced, unless the view
            // was rebuilt and its list has no adapter yet.
            if (adapter != null && recyclerView.getAdapter() == adapter) {
                adapter.updateReminders(result);
            } else {
                adapter = new ReminderAdapter(activity, result);
                LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(layoutManager);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadReminders();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_item_reminder_list, menu);

        searchItem = menu.findItem(R.id.action_search);
        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);
        // A maximum width of Integer.MAX_VALUE lets the expanded search view take the full toolbar
        // width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        searchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Show the full list again
                        if (reminders != null) {
                            // Puts back the full list that filtering had replaced.
                            adapter.replaceReminders(reminders);
                        }
                        return true;
                    }
                });
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null && reminders != null) {
            // filter recycler view as the query changes
            final List<Reminder> filteredReminders = filterReminders(newText);
            adapter.replaceReminders(filteredReminders);
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Also callable from outside to refresh. The spinner stays visible until loadCallback hides
     * it. An open search is closed first, so the search box and the reloaded list agree.
     */
    public void loadReminders() {
        collapseSearch();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The int argument "code" tells the task which reminders to load, so the fragment's
        // arguments must contain it.
        new LoadRemindersTask(activity, loadCallback)
                .execute(getArguments().getInt("code"));
    }

    public void collapseSearch() {
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
    }

    /**
     * Lets the host show search only on some tabs; before the menu exists it does nothing.
     */
    public void showSearch() {
        if (searchItem != null) {
            searchItem.setVisible(true);
        }
    }

    public void hideSearch() {
        if (searchItem != null) {
            searchItem.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen("Complete Reminder");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same cast as the Activity overload, so the host is stored whichever overload the
        // platform calls.
        activity = (ReminderListTabsActivity) context;
    }

}
