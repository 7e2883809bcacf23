/*
 * Lets the user pick a file or directory under external storage and returns the chosen path to the
 * caller as the activity result. onCreate reads the HideFile extra, which both shows the
 * select-this-directory button and drops regular files from listings. loadFiles fills the shared
 * files array that the adapter draws and the click listener reads, with the parent entry always
 * first. Tapping a directory reloads that array in place, while tapping a file or the button goes
 * through returnSelectedPath, which sets the result and finishes.
 */
package mark.via.browser.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import mark.via.browser.R;
import mark.via.browser.constants.Constants;
import mark.via.browser.util.AppUtils;
import mark.via.browser.util.ThemeUtils;

public class FileBrowser extends Activity {
    /**
     * The directory on screen; each directory tap changes it, and the returned path is built from
     * it.
     */
    private File currentDir;
    /**
     * Row data for the adapter: index 0 is the parent entry, then sorted directories, then sorted
     * files. It is non-null once loadFiles has run, which happens before the adapter is attached.
     */
    private File[] files;
    private TextView pathView;
    private ListView listView;
    private Context context;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // Inflates a row only when no recycled view is given; the holder kept in the tag
                // saves repeated findViewById calls on reuse.
                convertView = getLayoutInflater().inflate(R.layout.l, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.label = convertView.findViewById(R.id.bg);
                viewHolder.icon = convertView.findViewById(R.id.bf);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final File file = files[position];
            if (file != null) {
                viewHolder.icon.setImageResource(file.isFile() ? R.drawable.a9 : R.drawable.a8);
                // Row 0 is the parent directory entry, so it shows "..." instead of its name.
                viewHolder.label.setText(position == 0 ? "..." : file.getName());
            }
            return convertView;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.k);
        context = this;
        final Bundle bundle = getIntent().getExtras();
        // A missing extras bundle counts as HideFile false.
        final boolean mHideFile = bundle != null && bundle.getBoolean("HideFile");
        if (mHideFile) {
            findViewById(R.id.be).setVisibility(View.VISIBLE);
        }
        currentDir = new File(Constants.EXTERNAL_STORAGE_PATH + "/");
        pathView = findViewById(R.id.bc);
        listView = findViewById(R.id.bd);
        loadFiles(true, mHideFile);
    }

    // Selects the current directory.
    public void onFileBrowserClick(View view) {
        switch (view.getId()) {
            case R.id.be:
                // Return dir path name
                returnSelectedPath(currentDir.getPath());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so the caller gets the default canceled result.
        finish();
    }

    // Load File List.
    private void loadFiles(boolean init, boolean hide) {
        pathView.setText(currentDir.getAbsolutePath());
        files = null;
        // Hidden entries are skipped. listFiles returns null when the directory cannot be read,
        // which leaves only the parent entry.
        File[] listFiles = currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isHidden();
            }
        });
        List<File> directories = new ArrayList<>();
        List<File> regularFiles = new ArrayList<>();
        List<File> elements = new ArrayList<>();
        if (listFiles != null) {
            for (File file : listFiles) {
                if (file.isDirectory()) {
                    directories.add(file);
                }
                // With hide set, only directories are collected.
                if (file.isFile() && !hide) {
                    regularFiles.add(file);
                }
            }
        }
        Collections.sort(directories, nameComparator);
        Collections.sort(regularFiles, nameComparator);
        // At the storage root getParentFile is null, so the current directory takes its place and
        // tapping it reloads the same listing.
        elements.add(currentDir.getParentFile() != null ? currentDir.getParentFile() : currentDir);
        elements.addAll(directories);
        elements.addAll(regularFiles);
        this.files = elements.toArray(new File[elements.size()]);

        // The adapter and click listener are attached only on the first load; later loads swap the
        // array and notify the adapter. The listener keeps the hide value from that first call.
        if (init) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    if (files[i].isDirectory()) {
                        currentDir = files[i];
                        loadFiles(false, hide);
                    } else {
                        // Joins the current directory and the entry name, e.g. /sdcard/Download
                        // plus a.txt gives /sdcard/Download/a.txt.
                        String filePath = currentDir.getPath() + "/" + files[i].getName();
                        returnSelectedPath(filePath);
                    }
                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void returnSelectedPath(String tmpPath) {
        final Bundle bundle = new Bundle();
        bundle.putString("results", "Thanks Thanks");
        final Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        // Sends the path back as a file URI with a fixed MIME type, set as the OK result before
        // finishing.
        mIntent.setDataAndType(Uri.fromFile(new File(tmpPath)), "vnd.android.cursor.dir/lysesoft.andexplorer.file");
        setResult(RESULT_OK, mIntent);
        finish();
    }

    public void onTitleBarBtnClick(View view) {
        switch (view.getId()) {
            case R.id.bb:
            case R.id.ba:
                // Both title-bar buttons use the default back handling, which also finishes
                // without a result.
                super.onBackPressed();
                break;
        }
    }

    private static class ViewHolder {
        public TextView label;
        public ImageView icon;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.onPageEnd(context, "FileBrowser");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onPageStart(context, "FileBrowser");
    }

    private static final Comparator<File> nameComparator = new Comparator<File>() {
        @Override
        public int compare(File left, File right) {
            // Case-insensitive order by name using the default locale, so "Zeta" sorts after
            // "alpha".
            return left.getName().toLowerCase(Locale.getDefault()).compareTo(right.getName().toLowerCase(Locale.getDefault()));
        }
    };
}
