/*
 * Lists the parts stored for one external converter kind and lets the user create, edit or act on
 * them, and send or import a part file. A spinner of ConverterKind values picks the file.
 * refreshList reads that file through RegulatorSpec.filterParts into the shared items list, and
 * ConverterAdapter draws each entry with a checkbox. The adapter keeps at most one checked
 * position, and the edit and delete buttons act on that position in the file of the kind selected
 * at that moment. The list is reloaded on resume and on each spinner change, and each reload
 * clears the checks so old positions never point into a new list. Importing copies a picked .txt
 * document into the app files directory, and sending shares a file from that directory.
 */
package com.garsavio.circuitcalculator;

import caldatia.RegulatorSpec;

import ui2.UiHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import calc2.AnalysisException;

import com.garsavio.circuitcalculator.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener for the toolbar buttons, the spinner, the list and the popup menu, so
 * each handler dispatches on a view id or menu item id.
 */
public final class ConverterExplorerActivity extends Activity
    implements
    View.OnClickListener,
    AdapterView.OnItemClickListener,
    AdapterView.OnItemSelectedListener,
    PopupMenu.OnMenuItemClickListener

{
    /**
     * Each constant pairs a spinner label with the file name used by filterParts, findPart, touch,
     * the editor extras and sendFile. Its name and ordinal also drive the spinner selection
     * restored in onCreate.
     */
    private enum ConverterKind {

        ExternalBoost(
            R.string.ConvEdExternalBoost,
            "boost_sw.txt"
        ),
        ExternalBoostCaldatia(
            R.string.ConvEdExternalBoostCaldatia,
            "boost_caldatia_sw.txt"
        ),
        ExternalBuck(
            R.string.ConvEdExternalBuck,
            "buck_sw.txt"
        ),
        ExternalBuckZeta(
            R.string.ConvEdExternalBuckZeta,
            "buck_zeta_sw.txt"
        );

        private final String label;
        private final String fileName;

        private ConverterKind(
            int lblId,
            String fN
        )
        {
            // The label is looked up once, when the constants are created, and is not refreshed
            // afterwards.
            label = TheApp.getStringById(lblId);
            fileName = fN;
        }

        /**
         * Returning the label means any view that renders a constant through toString shows
         * readable text instead of the constant name.
         */
        @Override
        public String toString()
        {
            return label;
        }
    }

    /**
     * Адаптер для списка.
     */
    private static final class ConverterAdapter
        extends BaseAdapter
        implements
        CompoundButton.OnCheckedChangeListener
    {
        /**
         * This is the same list instance as the activity's items field, so refreshList changes
         * what the adapter shows. Each element is a String[2] holding a part name and the rest of
         * its line.
         */
        private final ArrayList items;
        /**
         * Row positions that are checked; onCheckedChanged keeps at most one true entry here.
         */
        private final SparseBooleanArray checkedItems = new SparseBooleanArray();

        private ConverterAdapter(ArrayList items_)
        {
            items = items_;
        }

        private void clearChecked()
        {
            checkedItems.clear();
        }

        private SparseBooleanArray getCheckedItems()
        {
            return checkedItems;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Builds a row with a two-line label (name above, description below) beside a checkbox, or
         * rebinds a recycled row. The reuse branch depends on the build order below: the checkbox
         * must be child 1, and the label layout child 0 with the name and description TextViews in
         * that order.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final String[] data = (String[])items.get(position);
            final View rView;
            if (convertView == null) {
                final Context ctx;
                ctx = parent.getContext();
                LinearLayout layout;
                layout = new LinearLayout(ctx);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout label;
                label = new LinearLayout(ctx);
                label.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams wrapWrap;
                wrapWrap = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                TextView tvLabel;
                tvLabel = new TextView(ctx);
                tvLabel.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
                tvLabel.setText(data[0]);
                tvLabel.setSingleLine(false);
                tvLabel.setGravity(Gravity.TOP);
                label.addView(tvLabel, wrapWrap);
                TextView tvPath;
                tvPath = new TextView(ctx);
                tvPath.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
                tvPath.setText(data[1]);
                tvPath.setSingleLine(true);
                tvPath.setGravity(Gravity.BOTTOM);
                label.addView(tvPath, wrapWrap);
                // Width 0 with weight 1 lets the label take all the width the checkbox leaves.
                layout.addView(
                    label, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
                    )
                );
                CheckBox checkBox;
                checkBox = new CheckBox(ctx);
                // Keeping the checkbox unfocusable lets the row itself still receive list item
                // clicks.
                checkBox.setFocusable(false);
                // The checkbox id carries the row position, which onCheckedChanged reads to know
                // which entry changed.
                checkBox.setId(position);
                checkBox.setChecked(checkedItems.get(position, false));
                checkBox.setOnCheckedChangeListener(this);
                checkBox.setGravity(Gravity.CENTER_VERTICAL);
                layout.addView(
                    checkBox, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                );
                rView = layout;
            } else {
                ViewGroup parentView;
                parentView = (LinearLayout)convertView;
                CheckBox tc;
                tc = (CheckBox)parentView.getChildAt(1);
                // The id is updated before setChecked, so any change callback fired by setChecked
                // refers to this row's new position and not the position the recycled view showed
                // before.
                tc.setId(position);
                tc.setChecked(checkedItems.get(position, false));
                parentView = (LinearLayout)parentView.getChildAt(0);
                TextView tv;
                tv = (TextView)parentView.getChildAt(0);
                tv.setText(data[0]);
                tv = (TextView)parentView.getChildAt(1);
                tv.setText(data[1]);
                rView = convertView;
            }
            return rView;
        }

        /**
         * Checking a box clears every other check first, which makes the list single-choice;
         * unchecking removes only that position. notifyDataSetChanged redraws the rows so a box
         * checked earlier now shows as unchecked. Example: with position 0 checked, checking
         * position 3 leaves only position 3 set.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            final int id = buttonView.getId();
            if (isChecked) {
                checkedItems.clear();
                checkedItems.put(id, true);
            } else {
                checkedItems.delete(id);
            }
            this.notifyDataSetChanged();
        }
    }

    private Spinner spinner;
    private final ArrayList items = new ArrayList();
    private ConverterAdapter adapter;

    /**
     * Reads the entries for the selected kind and splits each one at its first space into name and
     * remainder. The line "A7 step-up 12V" gives {"A7", "step-up 12V"}. A line with no space, or
     * one that starts with a space (index 0), is dropped.
     */
    private List loadEntries()
    {
        final ConverterKind knd;
        knd = (ConverterKind)spinner.getSelectedItem();
        final String[] entries;
        // Only the file name matters here; with maxI 0 no numeric filter applies.
        entries = RegulatorSpec.filterParts(
            knd.fileName, true, false, 0, 0, 0, 0, 0
        );
        // The result is sized for every entry, but it can end up shorter after lines are dropped.
        final List rList = new ArrayList(entries.length);
        for (String line : entries) {
            final int i = line.indexOf(' ');
            if (i > 0) {
                String[] pair = new String[2];
                pair[0] = line.substring(0, i);
                pair[1] = line.substring(i + 1);
                rList.add(pair);
            }
        }
        return rList;
    }

    /**
     * Checks a picked document and copies it into the app files directory. It rejects a null uri
     * or scheme, reads the name and size from the file path or from the provider's
     * OpenableColumns, and requires a .txt name and at most 1 MiB. It then copies the stream in 1
     * KiB chunks. Each rejection shows an error and returns before anything is written.
     */
    private void loadFile(Uri uri)
    {
        if (uri == null) {
            UiHelper.showErrorMessage(this, R.string.MsgFileInvalid);
            return;
        }
        final String scheme;
        scheme = uri.getScheme();
        if (scheme == null) {
            UiHelper.showErrorMessage(this, R.string.MsgFileInvalid);
            return;
        }
        final long fSize;
        final String fName;
        // Узнаём размер и имя файла:
        if (scheme.equals("file")) {
            // Если uri указывает на файл:
            final String fPath;
            fPath = uri.getPath();
            if (fPath == null) {
                UiHelper.showErrorMessage(this, R.string.MsgFileInvalid);
                return;
            }
            // File.length gives 0 for a path that does not exist, so such a path passes the size
            // check and only fails when openInputStream is called below.
            fSize = (new File(fPath)).length();
            fName = uri.getLastPathSegment();
        } else if (scheme.equals("content")) {
            // Если uri имеет другую схему (например "содержимое приложения").
            final Cursor cursor;
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                UiHelper.showErrorMessage(this, R.string.MsgFileInvalid);
                return;
            }
            String name;
            name = null;
            long size;
            // Stays 0 when the provider has no SIZE column, so such a document always passes the
            // size limit below.
            size = 0;
            try {
                // An empty cursor means the provider returned no row for this uri; the finally
                // block still closes the cursor on this early return.
                if (!cursor.moveToFirst()) {
                    UiHelper.showErrorMessage(this, R.string.MsgFileInvalid);
                    return;
                }
                int idx;
                idx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (idx >= 0) {
                    size = cursor.getLong(idx);
                }
                idx = cursor.getColumnIndexOrThrow(
                    OpenableColumns.DISPLAY_NAME
                );
                if (idx >= 0) {
                    name = cursor.getString(idx);
                }
            } finally {
                cursor.close();
            }
            fSize = size;
            fName = name;
        } else {
            // Any scheme other than file or content is ignored, and no message is shown.
            return;
        }
        // Проверяем, что это наш файл:
        if ((fName == null) || (!fName.endsWith(".txt"))) {
            UiHelper.showErrorMessage(this, R.string.MsgFileInvalid);
            return;
        }
        // Проверяем размер файла (не должен быть слишком большим):
        final long fMaxSize = 1024 * 1024;
        if (fSize > fMaxSize) {
            UiHelper.showErrorMessage(this, R.string.MsgFileSizeTooLarge);
            return;
        }
        // Если все проверки пройдены, копируем файл:
        final int buffSize = 1024;
        InputStream iStream;
        iStream = null;
        boolean failed;
        failed = false;
        try {
            iStream = getContentResolver().openInputStream(uri);
            OutputStream oStream;
            oStream = null;
            try {
                // Отбрасываем каталоги из имени, чтобы не выйти за пределы папки:
                oStream = new FileOutputStream(
                    new File(
                        TheApp.getFilesDirectory(),
                        new File(fName).getName()
                    )
                );
                byte[] buff;
                buff = new byte[buffSize];
                int cnt;
                while (true) {
                    // read returns -1 at the end of the stream, and that ends the loop; each chunk
                    // is written with its actual count, so a short last read copies only the bytes
                    // it got.
                    cnt = iStream.read(buff);
                    if (cnt <= 0) {
                        break;
                    }
                    oStream.write(buff, 0, cnt);
                }
            } catch (Throwable thr1) {
                Throwable thr2;
                thr2 = null;
                if (oStream != null) {
                    try {
                        oStream.close();
                    } catch (Throwable thr3) {
                        thr2 = thr3;
                    }
                }
                if (thr2 != null) {
                    thr1.addSuppressed(thr2);
                }
                throw thr1;
            }
            oStream.close(); // для выброса возможной ошибки
        } catch (Exception e) {
            failed = true;
            UiHelper.showErrorText(this, e.getLocalizedMessage());
        } finally {
            Throwable thr1;
            thr1 = null;
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (Throwable thr2) {
                    thr1 = thr2;
                }
            }
            // Ошибку закрытия показываем, только если копирование прошло без ошибок:
            if ((thr1 != null) && !failed) {
                UiHelper.showErrorText(this, thr1.getLocalizedMessage());
            }
        }
    }

    /**
     * Asks for an openable plain-text document; the result comes back through onActivityResult
     * under request code 101.
     */
    private void openFileChooser()
    {
        try {
            // Показываем программу выбора файла:
            final String procTitle;
            procTitle = getString(R.string.TtlFileLoad);
            // Создаём запрос на открытие файла:
            final Intent fRequest;
            fRequest = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("file/*")
                .setType("text/plain")
                .addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(
                Intent.createChooser(fRequest, procTitle),
                101
            );
        } catch (Exception e) {
            UiHelper.showErrorMessage(this, R.string.MsgNoFileManager);
        }
    }

    /**
     * Reloads the entries for the kind the spinner shows now. The checks are cleared because
     * positions in the new list need not match the old ones, and notifyDataSetChanged is needed
     * because items is changed in place.
     */
    private void refreshList()
    {
        items.clear();
        items.addAll(loadEntries());
        adapter.clearChecked();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shares a file from the app files directory through a SharedFileProvider uri with a read
     * grant. If the file cannot be read, nothing happens and no message is shown.
     */
    private void sendFile(String fileName)
    {
        final File file;
        file = new File(TheApp.getFilesDirectory(), fileName);
        if (file.canRead()) {
            final String ttl;
            ttl = getString(R.string.TtlFileSend);
            final Intent intent;
            intent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, SharedFileProvider.getUri(this, file.getName()))
                .putExtra(Intent.EXTRA_SUBJECT, file.getName())
                .putExtra(Intent.EXTRA_TEXT, file.getName())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setType("application/octet-stream");
            startActivity(Intent.createChooser(intent, ttl));
        }
    }

    /**
     * Only a successful result for request 101 with a non-null intent reaches loadFile. onResume
     * runs after this callback when the screen comes back, and it rereads the selected kind.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                    if (data != null) {
                        loadFile(data.getData());
                    }
                    break;
            }
        }
    }

    /**
     * Going back opens WizardActivity first, and then the default handling finishes this activity.
     */
    @Override
    public void onBackPressed()
    {
        final Intent intent;
        intent = new Intent(this, WizardActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Each case expects the toolbar button's id to equal the drawable
     * id passed to createToolbarButton in onCreate.
     */
    @Override
    public void onClick(View view)
    {
        final int resourceId = view.getId();
        switch (resourceId) {
            default: break;
            case R.drawable.ico_conv_add: {
                // начать создание нового преобразователя
                final String conFile;
                // A new part only needs the target file, so the editor gets a path but no name or
                // converter extras, unlike the edit case.
                conFile = ((ConverterKind)spinner.getSelectedItem()).fileName;
                final Intent iEditor;
                iEditor = new Intent(this, ConverterEditorActivity.class)
                    .putExtra("path", conFile);
                startActivity(iEditor);
                break;
            }
            case R.drawable.ico_conv_del: {
                final SparseBooleanArray contents;
                contents = adapter.getCheckedItems();
                // With nothing checked, the delete button does nothing.
                if (contents.size() <= 0) {
                    break;
                }
                final TextView tText;
                tText = new TextView(this);
                tText.setText(R.string.ConvEdMsgDelConfirm);
                tText.setGravity(Gravity.CENTER_HORIZONTAL);
                (new AlertDialog.Builder(this))
                    .setIcon(R.mipmap.ico)
                    .setTitle(R.string.TtlConfirm)
                    .setView(tText)
                    .setPositiveButton(
                        R.string.BtnTxtOk,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                DialogInterface dialog,
                                int which
                            )
                            {
                                // Runs when OK is pressed. Since at most one position is checked,
                                // touch is called for one entry at most. An IOException is shown
                                // and the loop goes on, and the list is reloaded either way.
                                final int cnt = items.size();
                                for (int i = 0; i < cnt; ++i) {
                                    if (contents.get(i)) {
                                        final String conFile;
                                        // The kind is read when OK is pressed, so the file used is
                                        // whatever the spinner shows at confirmation.
                                        conFile = ((ConverterKind)spinner
                                            .getSelectedItem()).fileName;
                                        final String[] itemData;
                                        itemData = (String[])items.get(i);
                                        try {
                                            RegulatorSpec.touch(
                                                conFile,
                                                itemData[0]
                                            );
                                        } catch (IOException e) {
                                            UiHelper.showErrorText(
                                                ConverterExplorerActivity.this,
                                                e.getMessage()
                                            );
                                        }
                                    }
                                }
                                refreshList();
                            }
                        }
                    )
                    .setNegativeButton(R.string.BtnTxtCancel, null)
                    .show();
                break;
            }
            case R.drawable.ico_conv_edit: {
                final SparseBooleanArray contents;
                contents = adapter.getCheckedItems();
                final int cnt;
                cnt = items.size();
                // Opens the editor for the first checked entry only. Its stored spec is loaded by
                // name with findPart, and an AnalysisException from that lookup is shown instead
                // of starting the editor.
                for (int i = 0; i < cnt; ++i) {
                    if (contents.get(i)) {
                        final String[] itemData;
                        itemData = (String[])items.get(i);
                        final String partName;
                        partName = itemData[0];
                        RegulatorSpec converter;
                        try {
                            final String conFile;
                            conFile = ((ConverterKind)spinner
                                .getSelectedItem()).fileName;
                            converter = RegulatorSpec.findPart(
                                conFile,
                                partName
                            );
                            // Открываем редактор преобразователя
                            final Intent iEditor;
                            iEditor = new Intent(
                                this,
                                ConverterEditorActivity.class
                            ).putExtra("path", conFile)
                                .putExtra("name", partName)
                                .putExtra("converter", converter);
                            startActivity(iEditor);
                        } catch (AnalysisException e) {
                            UiHelper.showErrorText(this, e.getMessage());
                        }
                        break;
                    }
                }
                break;
            }
            // Each menu item's id is the string id of its title, and onMenuItemClick switches on
            // those ids. The order argument fixes the sequence send, load, help.
            case R.drawable.ico_more: {
                final PopupMenu drop;
                drop = new PopupMenu(this, view);
                drop.setOnMenuItemClickListener(this);
                final Menu dropMenu;
                dropMenu = drop.getMenu();
                MenuItem mItem;
                mItem = dropMenu.add(
                    1, R.string.BtnPopFileSend,
                    1, R.string.BtnPopFileSend
                );
                mItem.setIcon(R.drawable.ico_file_upload);
                mItem = dropMenu.add(
                    1, R.string.BtnPopFileLoad,
                    2, R.string.BtnPopFileLoad
                );
                mItem.setIcon(R.drawable.ico_file_download);
                mItem = dropMenu.add(
                    1, R.string.BtnPopHelp,
                    3, R.string.BtnPopHelp
                );
                mItem.setIcon(R.drawable.ico_help);
                UiHelper.prepareMenuIcons(this, drop);
                drop.show();
                break;
            }
            case R.drawable.ico_wizard: {
                final Intent intent;
                intent = new Intent(this, WizardActivity.class);
                startActivity(intent);
                // finish removes this screen, so the wizard replaces it instead of opening on top
                // of it.
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme and window feature are set before super.onCreate and setContentView, because a
        // window feature cannot be requested once content has been added.
        setTheme(TheApp.getAppThemeResId());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        final LinearLayout.LayoutParams wrapWrap;
        final LinearLayout.LayoutParams halfWrap;
        final LinearLayout.LayoutParams twoThirdsWrap;
        wrapWrap = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Each of the three middle buttons gets weight 3, so they split equally the width left by
        // the two wrap-sized end buttons.
        halfWrap = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            3
        );
        twoThirdsWrap = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            2
        );
        // Создаём главный элемент интерфейса:
        LinearLayout mainLayout;
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Создаём панель кнопок:
        View pnlLayout;
        pnlLayout = new LinearLayout(this);
        View wButton;
        wButton = UiHelper.createToolbarButton(
            this, R.drawable.ico_wizard, this
        );
        ((LinearLayout)pnlLayout).addView(wButton);
        wButton = UiHelper.createToolbarButton(
            this, R.drawable.ico_conv_add, this
        );
        ((LinearLayout)pnlLayout).addView(wButton, halfWrap);
        wButton = UiHelper.createToolbarButton(
            this, R.drawable.ico_conv_edit, this
        );
        ((LinearLayout)pnlLayout).addView(wButton, halfWrap);
        wButton = UiHelper.createToolbarButton(
            this, R.drawable.ico_conv_del, this
        );
        ((LinearLayout)pnlLayout).addView(wButton, halfWrap);
        wButton = UiHelper.createToolbarButton(
            this, R.drawable.ico_more, this
        );
        ((LinearLayout)pnlLayout).addView(wButton);
        mainLayout.addView(pnlLayout, wrapWrap);
        // Создаём список преобразователей:
        Spinner spinner_;
        spinner_ = new Spinner(this);
        // setSelection below treats a spinner position as the constant's ordinal.
        spinner_.setAdapter(UiHelper.createSpinnerAdapterArray(this, ConverterKind.values()));
        mainLayout.addView(spinner_, wrapWrap);
        spinner = spinner_;
        // Создаём разделитель:
        mainLayout.addView(UiHelper.createSeparator(this));
        // Создаём список'элементов преобразователя:
        final ListView lView;
        lView = new ListView(this);
        // Подключаем обработчики событий:
        lView.setOnItemClickListener(this);
        // Подключаем адаптер:
        adapter = new ConverterAdapter(items);
        lView.setAdapter(adapter);
        // Включаем список в интерфейс:
        mainLayout.addView(
            lView,
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1
            )
        );
        // Отображаем интерфейс:
        setContentView(mainLayout);
        // Устанавливаем выбранный элемент списка:
        spinner.setSelected(false);
        final SharedPreferences settings;
        settings = getSharedPreferences("CircuitCalculator", MODE_PRIVATE);
        final String conFile;
        // The stored value is a ConverterKind name and defaults to ExternalBoost; a name that
        // matches no constant leaves position 0.
        conFile = settings.getString(
            "ConvExtPath",
            ConverterKind.ExternalBoost.name()
        );
        int selected;
        selected = 0;
        for (ConverterKind knd : ConverterKind.values()) {
            if (knd.name().equals(conFile)) {
                selected = knd.ordinal();
                break;
            }
        }
        // The selection is set before the listener is attached. The list itself is filled when
        // onResume calls refreshList for the restored kind.
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemClick(
        AdapterView<?> parent,
        View view,
        int position,
        long id
    )
    {
    }

    /**
     * A new kind means a different file, so the list is reloaded and its checks are reset.
     */
    @Override
    public void onItemSelected(
        AdapterView<?> parent,
        View view,
        int position,
        long id
    )
    {
        refreshList();
    }

    /**
     * Returns false for any id not added by the ico_more popup, so other handling can proceed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        boolean result;
        result = true;
        switch (item.getItemId()) {
            default: result = false; break;
            case R.string.BtnPopFileLoad: {
                openFileChooser();
                break;
            }
            case R.string.BtnPopFileSend: {
                final String fileName;
                fileName = ((ConverterKind)spinner.getSelectedItem())
                    .fileName;
                // Sends the file named by the selected kind, looked up in the app files directory.
                sendFile(fileName);
                break;
            }
            case R.string.BtnPopHelp: {
                UiHelper.showHelpDialog(this, "help", "conveditor");
                break;
            }
        }
        return result;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Reloads the list every time the screen comes to the front, including when an editor started
     * from here returns.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        refreshList();
    }
}
