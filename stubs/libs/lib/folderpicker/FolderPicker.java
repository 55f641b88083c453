/*
 * Stand-in for the FolderPicker library's activity (lib.folderpicker, served by no registry here):
 * lists the folders under the "location" extra; a tap returns the picked folder's path as "data".
 */
package lib.folderpicker;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FolderPicker extends ListActivity {

    private File[] folders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        File[] found = new File(getIntent().getStringExtra("location")).listFiles(File::isDirectory);
        folders = found == null ? new File[0] : found;
        Arrays.sort(folders);
        String[] names = new String[folders.length];
        for (int i = 0; i < folders.length; i++) {
            names[i] = folders[i].getName();
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("data", folders[position].getAbsolutePath()));
        finish();
    }
}
