/*
 * Shows a ROM's cheats in a scrolling table under a two-button menu, and switches between a toggle
 * mode and a delete mode. setCheats must supply the array before create or showDelete builds rows
 * from it; both rebuild the table from scratch, and each cheat gets a name row and a code row
 * keyed by its numeric id. Toggling a checkbox updates the in-memory Cheat and the database, with
 * a cap for unpurchased copies. Deleting removes the database row, the array entry and both table
 * rows. Subclasses decide what the add button does.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public abstract class CheatsView extends FrameLayout implements CompoundButton.OnCheckedChangeListener {
    protected LinearLayout main, menu;
    protected ImageButton addButton, editButton;
    protected ScrollView scroll;
    protected TableLayout table;
    /**
     * Shared by both modes, and replaced with a shorter array after each successful delete.
     */
    protected Cheat cheats[];
    /**
     * Counts activations seen by onCheckedChanged, including those fired while create sets the
     * initial checkbox states; the unpurchased limit tests it.
     */
    private int checkcount = 0;

    /**
     * Called from the add button's click listener; each subclass supplies its own add flow.
     */
    abstract void OnAddButtonClicked();

    public CheatsView(Context context) {
        super(context);
        main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        main.setLayoutParams(llp);

        addView(main);

        menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.HORIZONTAL);
        llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        menu.setLayoutParams(llp);

        main.addView(menu);

        addButton = new ImageButton(getContext());
        addButton.setImageResource(android.R.drawable.ic_menu_add);
        // A zero width with weight 1 makes the add and delete buttons split the menu row evenly.
        addButton.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnAddButtonClicked();
            }
        });

        editButton = new ImageButton(getContext());
        editButton.setImageResource(android.R.drawable.ic_menu_delete);
        editButton.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        // The view starts in toggle mode; showDelete later swaps this listener for
        // onDeleteComplete.
        editButton.setOnClickListener(onDelete);

        menu.addView(addButton);
        menu.addView(editButton);

        scroll = new ScrollView(context);
        llp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        scroll.setLayoutParams(llp);

        main.addView(scroll);

        table = new TableLayout(context);
        table.setPadding(0, 0, 0, 0);
        table.setMinimumHeight(300);
        // Column 1 holds the name and code text, so letting it shrink makes long text wrap instead
        // of running past the screen edge.
        table.setColumnShrinkable(1, true);
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        table.setLayoutParams(lp);

        scroll.addView(table);
    }

    /**
     * Only stores the reference; the table does not change until the next create or showDelete.
     */
    public void setCheats(Cheat cheats[]) {
        this.cheats = cheats;
    }

    public void clearCheats() {
        int totalRows = table.getChildCount();
        if (totalRows > 0)
            table.removeAllViews();
    }

    /**
     * Two 1-pixel black rows head the table. Each cheat then adds a row with a checkbox and its
     * bold name, followed by a row with an empty first cell so that the code lines up under the
     * name column.
     */
    public void create() {
        clearCheats();
        TableRow line = new TableRow(getContext());
        line.setMinimumHeight(1);
        line.setBackgroundColor(Color.BLACK);
        table.addView(line);

        line = new TableRow(getContext());
        line.setMinimumHeight(1);
        line.setBackgroundColor(Color.BLACK);
        table.addView(line);

        if (cheats == null || cheats.length <= 0) {
            TableRow rightTableRow = new TableRow(getContext());
            TextView labelView = new TextView(getContext());
            labelView.setText(getContext().getString(R.string.no_cheats_found));
            rightTableRow.addView(labelView);
            table.addView(rightTableRow);
        } else {
            for (int i = 0; i < cheats.length; i++) {
                // Cheat ids must parse as integers because they double as view ids; a non-numeric
                // id throws NumberFormatException here.
                int cheatId = Integer.parseInt(cheats[i].id);
                TableRow rightTableRow = new TableRow(getContext());
                rightTableRow.setId(cheatId);
                CheckBox cb = new CheckBox(getContext());
                cb.setId(cheatId);
                cb.setPadding(15, 15, 15, 15);
                // The listener is attached before setChecked. As a result, each active cheat fires
                // onCheckedChanged during the build, which counts it and writes its state back to
                // the database. Inactive boxes stay unchecked and fire nothing.
                cb.setOnCheckedChangeListener(this);
                cb.setChecked(cheats[i].active == 1);

                rightTableRow.addView(cb);

                TextView nameView = new TextView(getContext());
                nameView.setText(cheats[i].description);
                nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                nameView.setPadding(0, 0, 35, 0);
                nameView.setSingleLine(false);
                rightTableRow.addView(nameView);

                TableLayout.LayoutParams ll = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                table.addView(rightTableRow, ll);

                rightTableRow = new TableRow(getContext());
                TextView descriptionView = new TextView(getContext());
                descriptionView.setText("");
                rightTableRow.addView(descriptionView);

                descriptionView = new TextView(getContext());
                descriptionView.setText(cheats[i].code);
                descriptionView.setPadding(0, 0, 35, 0);
                descriptionView.setSingleLine(false);
                rightTableRow.addView(descriptionView);

                ll = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                table.addView(rightTableRow, ll);
            }
        }
    }

    protected OnClickListener onDelete = new OnClickListener() {
        public void onClick(View v) {
            showDelete();
        }
    };
    /**
     * Leaves delete mode: it re-enables adding and rebuilds the toggle view from the current,
     * possibly shortened, array.
     */
    protected OnClickListener onDeleteComplete = new OnClickListener() {
        public void onClick(View v) {
            addButton.setEnabled(true);
            create();
        }
    };

    /**
     * Uses the same layout as create, but with a delete button in place of each checkbox. Adding
     * is disabled, and the menu's delete button becomes the way back to toggle mode.
     */
    public void showDelete() {
        addButton.setEnabled(false);
        clearCheats();
        TableRow line = new TableRow(getContext());
        line.setMinimumHeight(1);
        line.setBackgroundColor(Color.BLACK);
        table.addView(line);

        line = new TableRow(getContext());
        line.setMinimumHeight(1);
        line.setBackgroundColor(Color.BLACK);
        table.addView(line);
        editButton.setOnClickListener(onDeleteComplete);
        if (cheats == null || cheats.length <= 0) {
            TableRow rightTableRow = new TableRow(getContext());
            TextView labelView = new TextView(getContext());
            labelView.setText(getContext().getString(R.string.no_cheats_found_add_button));
            rightTableRow.addView(labelView);
            table.addView(rightTableRow);
        } else {
            for (int i = 0; i < cheats.length; i++) {
                TableRow rightTableRow = new TableRow(getContext());

                ImageButton cb = new ImageButton(getContext());
                cb.setImageResource(android.R.drawable.ic_delete);
                // The button id carries the cheat id, so the handler can tell which cheat was
                // tapped.
                cb.setId(Integer.parseInt(cheats[i].id));
                cb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ImageButton currentButton = (ImageButton) v;
                        TableRow  row   = (TableRow) currentButton.getParent();
                        TableLayout table = (TableLayout) row.getParent();
                        String id = Integer.toString(currentButton.getId());
                        // The array and the table change only if the database delete succeeds. For
                        // example, with ids 4, 7 and 9 and a tap on 7, the new array holds 4 and
                        // 9.
                        if (SuperGNES.database.deleteCheat(id)) {
                        Cheat[] newlist = new Cheat[cheats.length-1];
                        int j=0;
                        for (int i=0; i<cheats.length;i++) {
                            if (!cheats[i].id.equals(id)) {
                                newlist[j++] = cheats[i];
                            }
                        }
                        cheats = newlist;
                        // remove the name row and the code row below it
                        int rowIndex = table.indexOfChild(row);
                        table.removeViewAt(rowIndex);
                        // Removing the same index twice drops the name row first and then the code
                        // row, which has shifted into its place.
                        table.removeViewAt(rowIndex);
                        }
                    }
                });
                rightTableRow.addView(cb);

                TextView nameView = new TextView(getContext());
                nameView.setText(cheats[i].description);
                nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                nameView.setPadding(0, 0, 35, 0);
                nameView.setSingleLine(false);
                rightTableRow.addView(nameView);

                TableLayout.LayoutParams ll = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                table.addView(rightTableRow, ll);

                rightTableRow = new TableRow(getContext());
                TextView descriptionView = new TextView(getContext());
                descriptionView.setText("");
                rightTableRow.addView(descriptionView);

                descriptionView = new TextView(getContext());
                descriptionView.setText(cheats[i].code);
                descriptionView.setPadding(0, 0, 35, 0);
                descriptionView.setSingleLine(false);
                rightTableRow.addView(descriptionView);

                ll = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                table.addView(rightTableRow, ll);
            }
        }
    }

    /**
     * On an unpurchased copy, once checkcount is above zero any further check is reverted, the
     * purchase dialog is shown and nothing else runs. Otherwise the matching Cheat's flag and
     * checkcount follow the new value before the database is updated.
     */
    public void onCheckedChanged(CompoundButton cb, boolean value) {
        String id = Integer.toString(cb.getId());
        if (checkcount > 0 && value == true && !SuperGNES.Purchased) {
            cb.setChecked(false);
            SuperGNES.ShowPurchaseDialog((BaseActivity)getContext(), getContext().getString(R.string.cheats_lite_limit), "Cheat", null);

            return;
        }
        for (int i = 0; i < cheats.length; i++) {
            if (cheats[i].id.equals(id)) {
                cheats[i].active = value ? 1 : 0;
                checkcount += value ? 1 : -1;
            }
        }

        SuperGNES.database.markCheatActiveOrInactive(id, value);
    }
}
