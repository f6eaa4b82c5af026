/*
 * Shows a directory listing as a leanback guided-step list and reports picks to a
 * FileSelectListener. newInstance stores the extension filter, start directory and guidance texts
 * as arguments. The first buildActions call creates the FileBrowser from those arguments and wires
 * its callbacks, and every later rebuild turns the browser's current path and entries into rows. A
 * click maps the row id back to an entry index, lets the browser select that entry, and rebuilds
 * the rows when the browser reports a change. While the fragment is resumed, a storage
 * mount/unmount receiver schedules a delayed reset and reload through the handler.
 */
package team.anterra.player.settings2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.leanback.widget.DiffCallback;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.FileBrowser;
import team.anterra.player.util.FileBrowser.FileBrowserListener;
import team.anterra.player.util.FileBrowser.FileEntry;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class FileBrowserFragment extends BaseGuidedFragment {

    /**
     * Created in onCreateActionsStylist. buildActions clears and refills its wide-id set on every
     * rebuild, so this must be set before the first row list is built.
     */
    ChevronActionsStylist actionsStylist;

    /**
     * The argument keys written here are read back by buildActions, onCreateGuidance and onStart.
     * The header becomes the guidance breadcrumb, and the title and description become its main
     * texts.
     */
    public static FileBrowserFragment newInstance(String header, String title, String description, String contentDescription, String fileFilter, String rootDir) {
        FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putString("param_ext", fileFilter);
        args.putString("param_path", rootDir);
        args.putString("param_overtitle", header);
        args.putString("param_title", title);
        args.putString("param_titledesc", description);
        args.putString("param_contentdesc", contentDescription);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handles any message by resetting and reloading the browser and then replacing the whole row
     * list. Until buildActions has created the browser, a message does nothing.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (fileBrowser != null) {

                fileBrowser.reset();
                fileBrowser.reload();
                setActions(buildActions());
            }
            return false;
        }
    });
    // Reload the listing shortly after storage is mounted or unmounted
    BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dropping the pending message before queueing a new one means a burst of mount or
            // unmount broadcasts causes a single reload, 3 seconds after the last broadcast.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 3000);
        }
    };
    FileSelectListener fileSelectListener;
    FileBrowser fileBrowser;
    /**
     * Reports every pair as different in both identity and content, so setActions treats each row
     * as replaced and rebinds all of them. Entry ids restart at 1 in every listing, so the same id
     * can stand for a different file after a directory change.
     */
    DiffCallback diffCallback = new DiffCallback<GuidedAction>() {
        @Override
        public boolean areItemsTheSame(@NonNull GuidedAction guidedAction, @NonNull GuidedAction t1) {
            return false;
        }

        @Override
        public boolean areContentsTheSame(@NonNull GuidedAction guidedAction, @NonNull GuidedAction t1) {
            return false;
        }
    };


    public FileBrowserFragment() {

    }

    private List<GuidedAction> buildActions() {
        final FragmentActivity activity = getActivity();
        // The browser is created lazily on the first build. The storage permission request is
        // fired first, but its outcome is not awaited before the browser is set up.
        if (fileBrowser == null) {
            requestStoragePermission();
            fileBrowser = new FileBrowser(getActivity(), 1);
            fileBrowser.reset();

            fileBrowser.setExtensionFilter(getArguments().getString("param_ext"));

            String rootPath = getArguments().getString("param_path");

            // A start directory that does not exist falls back to a plain reload instead of
            // setRootPath.
            if (CommonUtils.fileExists(rootPath)) {
                fileBrowser.setRootPath(rootPath);
            } else {
                fileBrowser.reload();
            }

            // Both callbacks forward to fileSelectListener only when one is set. A directory
            // change is passed on as onFileLongSelected.
            fileBrowser.setListener(new FileBrowserListener() {
                @Override
                public void onFileSelected(File currentDir, FileEntry selectedEntry) {
                    if (fileSelectListener != null) {
                        fileSelectListener.onFileSelected(currentDir, selectedEntry);
                    }
                }

                @Override
                public void onDirectoryChanged(File currentDir, FileEntry selectedEntry) {
                    if (fileSelectListener != null) {
                        fileSelectListener.onFileLongSelected(currentDir, selectedEntry);
                    }
                }
            });
        }

        List<GuidedAction> result = new ArrayList<GuidedAction>();
        // Header row showing the current path
        if (fileBrowser.getCurrentPath() != null) {
            // The header row gets id Long.MIN_VALUE + 1, which can never equal an entry id since
            // those start at 1. It carries the path only as its description.
            result.add(new GuidedAction.Builder(activity)
                    .id(Long.MIN_VALUE + 1)
                    .description(
                            fileBrowser.getCurrentPath().toString())
                    .editable(false)
                    .build()
            );
        }
        ArrayList<FileEntry> entries = fileBrowser.getEntries();
        // The wide-id set is rebuilt from scratch each time so that ids from the previous listing
        // do not carry over. The header row is always registered as wide.
        actionsStylist.resetIdSets();
        actionsStylist.addWideIds(new Long[]{Long.MIN_VALUE + 1});
        // Entry ids start at 1 and follow list order, so onGuidedActionClicked recovers the entry
        // index as id minus 1.
        int cnt = 1;
        for (FileEntry entry : entries) {
            StringBuilder sb = new StringBuilder();
            // The name and subtitle are joined with no separator. Either one is skipped when it is
            // null or empty.
            if (!TextUtils.isEmpty(entry.getName())) {
                sb.append(entry.getName());
            }

            if (!TextUtils.isEmpty(entry.getSubtitle())) {
                sb.append(entry.getSubtitle());
            }

            Drawable drawable = null;

            if (entry.getIconRes() != null) {
                drawable = AppCompatResources.getDrawable(activity, entry.getIconRes());
            }
            // hasNext is set only for entries that are not files.
            result.add(new GuidedAction.Builder(activity).id(cnt)
                    .title(entry.getTitle())
                    .description(sb.toString())
                    .icon(drawable)
                    .editable(false)
                    .hasNext(!entry.isFile())
                    .build()
            );

            // Entries of type 1 or 2 keep normal width; entries of every other type are registered
            // as wide.
            if (entry.getType() != 1 && entry.getType() != 2) {
                actionsStylist.addWideIds(new Long[]{Long.valueOf(cnt)});
            }
            cnt++;
        }
        return result;
    }

    public void setFileSelectListener(FileSelectListener fileSelectListener) {
        this.fileSelectListener = fileSelectListener;
    }


    /**
     * Leanback calls this to build the initial list, and that first build also runs the lazy
     * browser setup in buildActions.
     */
    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.addAll(buildActions());
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        // buildActions dereferences this stylist, so it must exist before actions are first built.
        actionsStylist = new ChevronActionsStylist();
        return actionsStylist;
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getArguments().getString("param_title"),
                getArguments().getString("param_titledesc"),
                getArguments().getString("param_overtitle"),
                AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_filebrowser)
        );
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The header row has a negative id and is ignored here.
        int entryPosition = (int) (action.getId() - 1);
        // Example: id 3 maps to entry index 2. The header row and any id beyond the current entry
        // count are ignored. Rows are rebuilt only when selectEntry returns true.
        if (action.getId() > 0 && entryPosition < fileBrowser.getEntryCount()) {
            if (fileBrowser.selectEntry(fileBrowser.getEntry(entryPosition))) {
                // The always-different diff callback is installed only for this rebuild and
                // removed right afterwards, so other setActions calls use default diffing.
                setActionsDiffCallback(diffCallback);
                setActions(buildActions());
                setActionsDiffCallback(null);
            }
        }
    }

    /**
     * Asks for write access only on API 23 and above, and only when it is not yet granted. The
     * request uses request code 0.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            }
        }
    }

    @Override
    public void onPause() {
        // Unregisters from the application context, the same context used in onResume, so the
        // receiver is registered only while the fragment is resumed.
        getActivity()
                .getApplicationContext()
                .unregisterReceiver(mediaReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Mount and unmount broadcasts carry a file: URI as their data, so the filter must declare
        // that scheme to match them.
        intentFilter.addDataScheme("file");
        getActivity()
                .getApplicationContext()
                .registerReceiver(mediaReceiver, intentFilter);
    }


    @Override
    public void onDestroy() {
        // Drops any pending delayed reload so the handler cannot rebuild rows after the fragment
        // is destroyed.
        handler.removeMessages(1);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        setContentDescription(getArguments().getString("param_contentdesc"));
    }

    /**
     * The host implements this to receive picks. Both methods get the current directory and the
     * chosen entry.
     */
    public interface FileSelectListener {
        void onFileSelected(File file, FileEntry selectedEntry);

        void onFileLongSelected(File file, FileEntry selectedEntry);
    }


}
