package polis.app.callrecorder.recordings;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.storage.StorageCleaner;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

/**
 * Keeps recordings as the adapter's data. Records in pendingDeletes are queued for removal; their
 * files and database rows are only deleted when onStop() runs.
 */
public class RecordingsFragment extends Fragment implements StorageCleaner.CleanFinishedListener {
    RecyclerView recyclerView;
    RecordListAdapter adapter;
    /**
     * The adapter is given these same list objects, so loadRecordings and the search listener
     * refill them in place with clear/addAll rather than assigning new lists.
     */
    List<CallRecord> recordings = new ArrayList<>();
    List<CallRecord> pendingDeletes = new ArrayList<>();

    AppSettings settings;

    private void loadRecordings() {
        // When isAdded() is false nothing is reloaded and recordings keeps its previous contents.
        if (isAdded()) {
            RecordsDatabase db = new RecordsDatabase(getActivity().getApplicationContext());
            recordings.clear();
            String query = getArguments() == null ? null : getArguments().getString("query");
            recordings.addAll(query == null ? db.getAllRecords() : db.searchRecords(query));
            db.close();
            AppLog.debug("RecListFragment", "list updated!!!");
        }
    }

    /**
     * Builds the recordings list, starts the storage cleaning and wires
     * the pull-to-refresh and scroll handling.
     *
     * @param inflater  used to inflate the layout
     * @param container the parent view of the fragment's UI
     * @param savedInstanceState saved state, if any
     * @return the fragment's root view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main_list, container, false);

        settings = AppSettings.getInstance();
        settings.init(view.getContext());

        // Records are loaded before cleaning starts. onFinished loads them again once cleaning
        // completes, so the list shows what is left on storage.
        loadRecordings();
        // The view's context is cast to Activity, so this throws ClassCastException unless the
        // fragment is hosted in an Activity.
        StorageCleaner storageCleaner = new StorageCleaner(view.getContext(), (Activity) view.getContext(), this);
        storageCleaner.startCleaning(true);


        recyclerView = (RecyclerView) view.findViewById(R.id.recordList);

        registerForContextMenu(recyclerView);

        adapter = new RecordListAdapter(getActivity(), recordings, pendingDeletes);
        LinearLayoutManager llm = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);


        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh is refused while adapter.actionMode is set; the spinner is stopped at
                // once so it does not stay visible.
                if (adapter.actionMode == null) {
                    // With deletions still queued, a swipe dismisses the undo instead of reloading
                    // from the database.
                    if (pendingDeletes.size() > 0) {
                        AppLog.debug("RecListFragment", "dismiss UNDO on on SWIPE");
                        adapter.dismissUndoSnackbar();
                    } else {
                        loadRecordings();
                    }
                    adapter.notifyDataSetChanged();
                    // The spinner always stays for 1000 ms and then hides, whatever work was done.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                        }
                    }, 1000);
                } else
                    swipeContainer.setRefreshing(false);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                /** @param dx the amount of horizontal scroll.
                 *  @param dy the amount of vertical scroll.
                 */
                AppLog.debug("RecListFragment", "dismiss UNDO on scroll");
                // Pull-to-refresh is enabled only when the scroll callback reports no horizontal
                // movement.
                if (dx == 0)
                    swipeContainer.setEnabled(true);
                else
                    swipeContainer.setEnabled(false);
            }
        });

        return view;
    }

    /**
     * Called when background cleaning is finished
     */
    @Override
    public void onFinished() {
        loadRecordings();
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds the recordings menu with a search view that filters the list
     * by name, number or note while typing.
     *
     * @param menu     the options menu in which the items are placed
     * @param inflater used to inflate the menu layout
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_recordings, menu);

        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        searchViewAndroidActionBar.setQueryHint(getString(R.string.name) + ", " + getString(R.string.number) + ", " + getString(R.string.note));
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is consumed without further action; filtering already happens as the
                // text changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change opens a database, replaces the whole list with the search
                // result and closes it again. Empty text is passed to search as it is.
                RecordsDatabase db = new RecordsDatabase(getContext());
                recordings.clear();
                recordings.addAll(db.searchRecords(newText));
                db.close();
                adapter.notifyDataSetChanged();
                return true;
            }
        });

    }

    /**
     * Enables the options menu of this fragment.
     *
     * @param savedInstanceState saved state, if any
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Deletes the files and database entries of recordings still marked for removal.
     */
    @Override
    public void onStop() {
        // Every queued record has its file deleted and then its row. The result of File.delete is
        // ignored, so the row is removed even if the file stays. The queue is emptied afterwards.
        super.onStop();
        RecordsDatabase db = new RecordsDatabase(getActivity().getApplicationContext());
        for (CallRecord rec : pendingDeletes) {
            File recordingFile = new File(rec.getFileName());
            recordingFile.delete();
            db.deleteRecord(rec);
        }
        if (!pendingDeletes.isEmpty())
            pendingDeletes.clear();
        db.close();

    }
}
