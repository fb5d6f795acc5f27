/*
 * Lets the user arrange an on-screen touch controller over a sample game screen, then stores the
 * result as JSON. onCreate reads the profile's window and orientation preferences and measures the
 * visible display frame. loadLayout then reads the "Controls" map from the "Main" preferences,
 * picks the package for the requested layout name, and hands the layout for the current
 * orientation to loadScreen. loadScreen rebuilds the ArrangeableLayoutView children from that
 * layout. Menu actions (skins, add, remove, size, transparency, window mode, reset) change the
 * shared screenlayout and views. saveScreen copies the view positions back into the layout items
 * and rewrites the whole map.
 */
package com.garrirex.retro8;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garrirex.retro8.touchcontrol.ArrangeableLayoutView;
import com.garrirex.retro8.touchcontrol.ClassicLayoutCreator;
import com.garrirex.retro8.touchcontrol.ControllerGraphic;
import com.garrirex.retro8.touchcontrol.ControllerGraphicElement;
import com.garrirex.retro8.touchcontrol.DefaultLayoutCreator;
import com.garrirex.retro8.touchcontrol.GeneralLayoutCreator;
import com.garrirex.retro8.touchcontrol.GenesisLayoutCreator;
import com.garrirex.retro8.touchcontrol.ScreenLayout;
import com.garrirex.retro8.touchcontrol.ScreenLayoutItem;
import com.garrirex.retro8.touchcontrol.ScreenLayoutPackage;
import com.garrirex.retro8.touchcontrol.SlickMotionLayoutCreator;
import com.garrirex.retro8.touchcontrol.TransparentLayoutCreator;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class TouchLayout extends BaseActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Static so the ElementSelector callback created in addElement can dismiss the dialog that is
     * only built after that selector exists.
     */
    static AlertDialog selectDialog;
    /**
     * Editable container for the controller images; the game viewport child always has id 1, and
     * each element view has its ScreenLayoutItem's hashCode as id.
     */
    ArrangeableLayoutView layout;
    /**
     * Never shown; used only to measure how large the game screen is for a given size type, so the
     * viewport placeholder can copy that size.
     */
    GameSurfaceView gameview;
    ImageView viewport;
    /**
     * Layout currently shown, shared by every menu action; it is the same object stored in
     * screenLayoutPackage, so edits to it reach the controllers map that saveScreen serialises.
     */
    ScreenLayout screenlayout = null;
    ControllerGraphic controllerGraphics;
    ScreenLayoutPackage screenLayoutPackage;

    /**
     * Holds either a menu index parsed from the "orientation" preference or, for value 5, an
     * ActivityInfo constant; loadLayout's switch handles both.
     */
    int ForceOrientation;

    /**
     * Map from layout name to package, read from and written back to the "Main" preferences as a
     * whole, so saving one layout keeps all the others.
     */
    HashMap<String, ScreenLayoutPackage> controllers;

    SharedPreferences selectedPref;
    SharedPreferences defaultPref;

    Settings prefmanager;

    String selectedProfile;
    String layoutName;

    /**
     * Window mode index: 0 fullscreen with immersive hiding, 1 fullscreen with low-profile bars, 2
     * forced non-fullscreen.
     */
    int screenMode = 0;
    /**
     * Size of the visible display frame taken in onCreate and swapped on rotation; it is used to
     * centre and measure the game viewport.
     */
    int screenWidth = 0;
    int screenHeight = 0;

    Toolbar toolbar;
    HashMap<String, String> skins;

	/**
	 * Order matters: the window mode is applied before the display frame is measured, and gameview
	 * is created before loadLayout because loadScreen measures it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layout = new ArrangeableLayoutView(this);

        Intent intent = getIntent();

        layoutName = intent.getStringExtra("screenLayout");
        selectedProfile = intent.getStringExtra("Profile");
        // Without a "Profile" extra the "Main" profile is used, so selectedPref and defaultPref
        // point at the same preferences.
        if (selectedProfile == null)
            selectedProfile = "Main";

        //read preferences
        prefmanager = Settings.getInstance(this);
        selectedPref = prefmanager.getPreference(selectedProfile);
        // Controller layouts are always read from and saved to "Main", whatever profile is
        // selected; only the window mode and orientation come from selectedPref.
        defaultPref = prefmanager.getPreference("Main");

        screenMode = selectedPref.getInt("screenMode", 0);
        setWindowMode();

        //set orientation behavior
        ForceOrientation = Integer.parseInt(selectedPref.getString("orientation", "0"));
        // Value 5 means reverse landscape, which older platforms lack, so it falls back to plain
        // landscape there.
        if (ForceOrientation == 5) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                ForceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            else
                ForceOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        // Taken after setWindowMode, so the status bar area is already counted or excluded as the
        // chosen mode requires.
        Rect r = new Rect();
        Window w = getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        screenHeight = r.height();
        screenWidth = r.width();

        gameview = new SoftSurfaceView(this);
        loadLayout();
        // The arrangeable view fills the window; all positions in it are absolute pixel offsets.
        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back does not leave the activity; like Menu it opens the action list, so leaving goes
        // through menu_close, which saves first.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {

            // The menu resource is inflated into a standalone MenuBuilder so its items can be
            // shown with icons in an AlertDialog list and sent to onOptionsItemSelected.
            final MenuBuilder menu = new MenuBuilder(this);
            android.view.MenuInflater inflater = new android.view.MenuInflater(this);
            inflater.inflate(R.menu.touchlayout, menu);
            final IconContextMenuAdapter adapter = new IconContextMenuAdapter(this, menu);
            new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog).setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TouchLayout.this.onOptionsItemSelected(adapter.getItem(which));
                }
            }).setInverseBackgroundForced(true).create().show();

            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Finds or creates the package for layoutName, applies the forced orientation, then shows the
     * layout for the current orientation.
     */
    public void loadLayout() {
        String controls = defaultPref.getString("Controls", null);

        Type type = new TypeToken<HashMap<String, ScreenLayoutPackage>>() {
        }.getType();
        Gson gson = new Gson();

        // Gson turns the stored JSON object into a map keyed by layout name; each value holds a
        // portrait and a landscape layout.
        controllers = gson.fromJson(controls, type);
        if (controllers.containsKey(layoutName))
            screenLayoutPackage = controllers.get(layoutName);
        // A missing entry gets an empty package added to the map; its null layouts make loadScreen
        // build defaults and persist them.
        if (screenLayoutPackage == null) {
            screenLayoutPackage = new ScreenLayoutPackage();
            controllers.put(layoutName, screenLayoutPackage);
        }

        //lock screen orientation
        switch (ForceOrientation) {
            case 0:
                //"auto"
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            // Any other value is passed straight to setRequestedOrientation, which is how the
            // reverse-landscape constant set in onCreate takes effect.
            default:
                setRequestedOrientation(ForceOrientation);
                break;
        }

        // Uses the configuration in force now, which may still change after the orientation
        // request; onConfigurationChanged then reloads the layout.
        setOrientation(getResources().getConfiguration().orientation);
    }

    public void setOrientation(int orientation) {

        // Guards calls made before loadLayout has set up a package.
        if (screenLayoutPackage == null)
            return;

        try {
            //load screen layout
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Each orientation keeps its own layout, so moving a button in landscape leaves
                // the portrait arrangement untouched.
                loadScreen(screenLayoutPackage.landscapeLayout);
            } else {
                loadScreen(screenLayoutPackage.portraitLayout);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Handles rotation without recreating the activity: the layout being left is saved first, then
	 * the layout for the new orientation is shown.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        saveScreen();
        // The size was read in onCreate; swap it when it no longer matches the new orientation.
        if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) != (screenWidth > screenHeight)) {
            // Example: a frame of 1080x1920 read in portrait, on turning to landscape, does not
            // match (width is not greater), so it becomes 1920x1080.
            int w = screenWidth; screenWidth = screenHeight; screenHeight = w;
        }
        setOrientation(newConfig.orientation);
	}

    /**
     * Rebuilds every child view from the given layout; the parameter shadows the field of the same
     * name, so the view container is reached as this.layout.
     */
    @SuppressWarnings("deprecation")
    public void loadScreen(ScreenLayout layout) throws IOException {

        //create default if null
        if (layout == null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                layout = new DefaultLayoutCreator(this, screenWidth, screenHeight).create();
                screenLayoutPackage.portraitLayout = layout;
            } else {
                layout = new TransparentLayoutCreator(this, screenWidth, screenHeight).create();
                screenLayoutPackage.landscapeLayout = layout;
            }

            Gson gson = new Gson();
            String json = gson.toJson(controllers);

            SharedPreferences.Editor ed = defaultPref.edit();
            ed.putString("Controls", json);
            ed.commit();
        }

        //get background image
        controllerGraphics = ControllerGraphic.buildFromPng(this, Uri.parse(layout.controllerUri));

        //set screen layout
        screenlayout = layout;

        // Removes the previous children so a reload or skin change starts from an empty container.
        this.layout.reset();
        this.layout.setBackgroundColor(Color.parseColor(controllerGraphics.backgroundColor));

        // A fixed sample image stands in for the game screen so the user can see where it will sit
        // relative to the buttons.
        BitmapDrawable background = new BitmapDrawable(getResources(), getResources().openRawResource(R.drawable.testscreen));
        //don't dither the pixels
        background.setDither(false);
        background.setAntiAlias(false);
        background.setFilterBitmap(false);
        viewport = new ImageView(this);
        // Id 1 marks the viewport; setAlpha skips it and saveScreen reads the vertical position
        // from it.
        viewport.setId(1);
        viewport.setBackgroundDrawable(background);

        //set screen size
        gameview.setScreenSize(screenlayout.screenSizeType);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the viewport is centred horizontally and placed at the layout's saved y.
            // Example: a width of 1080 and a measured width of 768 give x = (1080-768)/2 = 156.
            gameview.measure(screenWidth, screenHeight);
            this.layout.addView(viewport, new AbsoluteLayout.LayoutParams(
                    this.gameview.getMeasuredWidth(), this.gameview.getMeasuredHeight(), (screenWidth - gameview.getMeasuredWidth()) / 2, layout.screenPosition.y));
        } else {
            // In landscape the viewport is centred on both axes and the saved y is ignored.
            gameview.measure(screenWidth, screenHeight);
            this.layout.addView(viewport, new AbsoluteLayout.LayoutParams(
                    this.gameview.getMeasuredWidth(), this.gameview.getMeasuredHeight(), (screenWidth - gameview.getMeasuredWidth()) / 2, (screenHeight - gameview.getMeasuredHeight()) / 2));
        }

        //iterate over all elements
        for (int i = 0; i < screenlayout.layoutItems.size(); i++) {
            ScreenLayoutItem layoutItem = screenlayout.layoutItems.get(i);
            ControllerGraphicElement item = controllerGraphics.getItemById(layoutItem.controllerGraphicElementId);
            // Layout items whose element id is missing from this graphic get no view; saveScreen
            // later drops those items because it finds no view for them.
            if (item == null)
                continue;

            //create an imageview
            Rect rect = item.staticBounds;
            // Each button image is cut from the shared controller sheet using the element's static
            // bounds, but it is placed and sized by the layout item's own bounds.
            Bitmap bitmap = Bitmap.createBitmap(controllerGraphics.controllerImage, rect.left, rect.top, rect.width(), rect.height());
            ImageView image = new ImageView(this);
            // The view id links the view back to its ScreenLayoutItem; saveScreen and
            // removeElement find items through this id.
            image.setId(layoutItem.hashCode());

            //set image
            image.setImageBitmap(bitmap);

            //set min size
            image.setMinimumHeight(layoutItem.bounds.height());
            image.setMinimumWidth(layoutItem.bounds.width());

            //set transparency
            if (screenlayout.transparency < 255)
                image.setAlpha(screenlayout.transparency);

            this.layout.addView(image, new AbsoluteLayout.LayoutParams(
                    layoutItem.bounds.width(), layoutItem.bounds.height(), layoutItem.bounds.left, layoutItem.bounds.top));
        }

        //redraw
        this.layout.requestLayout();
        this.layout.invalidate();
    }

    /**
     * Copies the positions of the views, as the user has left them, into the current layout items
     * and writes the whole controllers map to "Main".
     */
    void saveScreen() {
        if (screenlayout == null)
            return;

        //iterate over all elements
        for (int i = 0; i < screenlayout.layoutItems.size(); i++) {
            ScreenLayoutItem layoutItem = screenlayout.layoutItems.get(i);

            ImageView image = layout.findViewById(layoutItem.hashCode());
            if (image == null) {
                // An item with no matching view (removed, or never drawn) is deleted; i is stepped
                // back so the item that moves into slot i is not skipped.
                screenlayout.layoutItems.remove(i);
                i--;
            } else {
                //update
                layoutItem.bounds.top = image.getTop();
                layoutItem.bounds.bottom = image.getBottom();
                layoutItem.bounds.left = image.getLeft();
                layoutItem.bounds.right = image.getRight();
            }
        }

        //update position of game screen
        ImageView image = layout.findViewById(1);
        if (image != null)
            screenlayout.screenPosition.y = image.getTop();


        String json = new Gson().toJson(controllers);

        //write output
        SharedPreferences.Editor ed = defaultPref.edit();
        ed.putString("Controls", json);
        ed.commit();
    }

	/**
	 * Not an Activity override because of the extra MenuInflater parameter; the menu is shown
	 * through onKeyDown instead.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.touchlayout, menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Home and close both save before finishing, so the latest arrangement is written.
            case android.R.id.home:
            case R.id.menu_close:
                saveScreen();
                finish();
                break;
            case R.id.menu_skins:
                selectSkin();
                break;
            case R.id.menu_add:
                addElement();
                break;
            case R.id.menu_remove:
                removeElement();
                break;
            case R.id.menu_screen_size :
                selectScreenSize();
                break;
            case R.id.menu_transparency :
                setTransparency();
                break;
            case R.id.menu_window_mode:
                selectWindowMode();
                break;
            case R.id.menu_reset :
                // Reset asks for confirmation first, because resetControls replaces the current
                // orientation's layout and saves it at once.
                new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog).
                        setIcon(android.R.drawable.ic_menu_set_as).
                        setTitle(getString(R.string.reset)).
                        setMessage(getString(R.string.reset_controls)+"?").
                        setPositiveButton(getString(R.string.reset), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                resetControls();
                            }
                        }).
                        setNegativeButton(getString(R.string.cancel), null).
                        show();
                break;
        }
        return true;

    }

    /**
     * The checked item is the stored mode. A pick is saved to the selected profile, then applied
     * straight away without restarting.
     */
    private void selectWindowMode() {
        new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog).
                setIcon(android.R.drawable.ic_menu_mapmode).
                setTitle(getString(R.string.window_mode)).
                setSingleChoiceItems(R.array.window_mode_options, selectedPref.getInt("screenMode", 0), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //save selection
                        SharedPreferences.Editor ed = selectedPref.edit();
                        ed.putInt("screenMode", which);
                        ed.commit();

                        //close dialog
                        dialog.dismiss();

                        //set new value
                        screenMode = which;
                        setWindowMode();
                    }
                }).
                show();
    }

    @SuppressLint("NewApi")
    final void setWindowMode() {
        Window mywindow = this.getWindow();
        switch (screenMode) {
            case 2:
                mywindow.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                mywindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case 1:
                mywindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mywindow.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    mywindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                break;
            case 0:
                mywindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mywindow.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
        }
        // Forces a relayout so the flag change is reflected at once.
        mywindow.getDecorView().requestLayout();
    }

    /**
     * The slider has 17 steps (0 to 16), each worth 16 alpha units. Example: a stored transparency
     * of 200 starts the slider at 200/16 = 12, and moving it to 12 stores 12<<4 = 192.
     */
    private void setTransparency() {
        //create layout
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setMinimumWidth(300);
        ll.setPadding(20, 20, 20, 20);

        //create slider
        final SeekBar seekbar = new SeekBar(this);
        seekbar.setMax(16);
        seekbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        seekbar.setProgress(screenlayout.transparency / 16);
        seekbar.requestFocus();
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Applied live on every move; the OK button only closes the dialog because the
                // value is already stored.
                setAlpha(progress << 4);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ll.addView(seekbar);

        //show dialog
        new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog).
                setIcon(android.R.drawable.ic_menu_preferences).
                setTitle(R.string.transparency).
                setView(ll).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).
                show();
    }

    /**
     * The unclamped value is stored, so the slider end (16<<4 = 256) is kept as 256 and reopens at
     * step 16; only the value shown on the views is capped at 255.
     */
    final void setAlpha(int value) {

        //save transparency
        screenlayout.transparency = value;

        //set transparency
        if (value > 255)
            value = 255;
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            // Every child of the container is cast to ImageView, so the container must hold only
            // image views.
            ImageView view = (ImageView) layout.getChildAt(i);
            //not the viewport
            if (view.getId() != 1)
                view.setAlpha(value);
        }
    }

    /**
     * Menu position 0 becomes size type 1, and so on. Size type 3 also resets the saved vertical
     * position to 0, so the screen moves to the top in portrait.
     */
    private void selectScreenSize() {
        String[] strings = getResources().getStringArray(R.array.screen_size_name_preference);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog).
                setIcon(android.R.drawable.ic_menu_set_as).
                setTitle(getString(R.string.select_screen_shape)).
                setNegativeButton(getString(R.string.cancel), null).
                setItems(strings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //set screen mode
                        int screenSizeType = which + 1;
                        screenlayout.screenSizeType = screenSizeType;
                        if (screenlayout.screenSizeType == 3)
                            screenlayout.screenPosition.y = 0;

                        //set new size
                        layout.removeView(gameview);
                        // The viewport is resized by re-measuring gameview with the new type and
                        // copying its size, positioned the same way as in loadScreen.
                        gameview.setScreenSize(screenSizeType);
                        gameview.measure(screenWidth, screenHeight);
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            viewport.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                    gameview.getMeasuredWidth(), gameview.getMeasuredHeight(), (screenWidth - gameview.getMeasuredWidth()) / 2, screenlayout.screenPosition.y));
                        } else {
                            viewport.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                    gameview.getMeasuredWidth(), gameview.getMeasuredHeight(), (screenWidth - gameview.getMeasuredWidth()) / 2, (screenHeight - gameview.getMeasuredHeight()) / 2));
                        }

                        layout.requestLayout();
                        layout.invalidate();
                    }
                });

        builder.create().show();
    }

    /**
     * ArrangeableLayoutView takes the selected view out of the container; the matching layout
     * item, found by the id/hashCode link, is then dropped. Returning right after the remove ends
     * the loop before the list is iterated again.
     */
    private void removeElement() {
        ImageView selectedView = layout.removeSelectedElement();
        if (selectedView == null)
            return;
        //remove from layout
        for (ScreenLayoutItem item : screenlayout.layoutItems) {
            if (item.hashCode() == selectedView.getId()) {
                screenlayout.layoutItems.remove(item);
                return;
            }
        }
    }

    /**
     * Skin names come from Settings; known name prefixes pick a built-in creator, and any other
     * name uses GeneralLayoutCreator with the value mapped to that name.
     */
    private void selectSkin() {
        //get skins
        skins = Settings.getInstance().getDefaultControllerSkins();
        //get a list of skin names
        final CharSequence[] items = skins.keySet().toArray(new String[skins.size()]);

        //generate a menu
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog).
                setIcon(android.R.drawable.ic_menu_set_as).
                setTitle(getString(R.string.skins)).
                setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //get selected skin
                        String selectedSkin = (String) items[which];

                        //load controller
                        try {
                            //choose correct layout creator
                            if (selectedSkin.startsWith("Redux")) {
                                // Creators get the container's current size rather than the stored
                                // display frame, so the generated positions fit the view as it is
                                // now laid out.
                                screenlayout = new GenesisLayoutCreator(getBaseContext(), layout.getWidth(), layout.getHeight()).create();
                            } else if (selectedSkin.startsWith("Slick Motion")) {
                                screenlayout = new SlickMotionLayoutCreator(getBaseContext(), layout.getWidth(), layout.getHeight()).create();
                            } else if (selectedSkin.startsWith("Classic")) {
                                screenlayout = new ClassicLayoutCreator(getBaseContext(), layout.getWidth(), layout.getHeight()).create();
                            } else if (selectedSkin.startsWith("Default")) {
                                screenlayout = new DefaultLayoutCreator(getBaseContext(), layout.getWidth(), layout.getHeight()).create();
                            } else if (selectedSkin.startsWith("Transparent")) {
                                screenlayout = new TransparentLayoutCreator(getBaseContext(), layout.getWidth(), layout.getHeight()).create();
                            } else
                                screenlayout = new GeneralLayoutCreator(getBaseContext(), layout.getWidth(), layout.getHeight(),skins.get(selectedSkin)).create();

                            //update configuration
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                screenLayoutPackage.portraitLayout = screenlayout;
                            else
                                screenLayoutPackage.landscapeLayout = screenlayout;

                            loadScreen(screenlayout);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).
                setNegativeButton(getString(R.string.cancel), null);

        builder.create().show();
    }

    /**
     * Offers only the graphic's elements that no layout item already uses, matched by element id,
     * so each element appears at most once.
     */
    private void addElement() {
        //generate list with items which are not used yet
        ArrayList<ControllerGraphicElement> list = new ArrayList<ControllerGraphicElement>();

        for(ControllerGraphicElement item : controllerGraphics.elements){

            boolean found = false;
            for(ScreenLayoutItem itemLayout: screenlayout.layoutItems)
                if (item.id.equals(itemLayout.controllerGraphicElementId)){
                    found = true;
                    break;
                }

            if (!found)
                list.add(item);
        }

        // When every element is already placed, a message dialog is shown instead of the selector.
        if (list.size() == 0){
            new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog).
                    setIcon(android.R.drawable.ic_menu_set_as).
                    setTitle(getString(R.string.add_element)).
                    setMessage(R.string.empty).
                    setPositiveButton(R.string.ok,null).
                    create().show();
            return;
        }

        //show a dialog
        ElementSelector selectedView = new ElementSelector(this, controllerGraphics, list) {
            @Override
            void onElementSelected(ControllerGraphicElement item) {
                //close dialog
                selectDialog.dismiss();

                //calculate position
                int x = (layout.getWidth() - item.activeBounds.width()) / 2;
                int y = (layout.getHeight() - item.activeBounds.height()) / 2;
                Rect rect = new Rect(x, y, x + item.activeBounds.width(), y + item.activeBounds.height());

                //create layout item
                ScreenLayoutItem layoutItem = new ScreenLayoutItem();
                layoutItem.controllerGraphicElementId = item.id;
                layoutItem.bounds = rect;
                // The item is added to the layout straight away, so saveScreen will keep it once
                // its view exists.
                screenlayout.layoutItems.add(layoutItem);

                //create an imageview
                Rect elementBounds = item.staticBounds;
                Bitmap bitmap = Bitmap.createBitmap(controllerGraphics.controllerImage, elementBounds.left, elementBounds.top, elementBounds.width(), elementBounds.height());
                ImageView image = new ImageView(getContext());
                // Same id scheme as loadScreen; no transparency is applied here, so the new image
                // stays opaque until the slider moves or the screen reloads.
                image.setId(layoutItem.hashCode());

                //set image
                image.setImageBitmap(bitmap);

                //set min size
                image.setMinimumHeight(layoutItem.bounds.height());
                image.setMinimumWidth(layoutItem.bounds.width());

                layout.addView(image, new AbsoluteLayout.LayoutParams(layoutItem.bounds.width(), layoutItem.bounds.height(), layoutItem.bounds.left, layoutItem.bounds.top));

                //select item
                layout.selectItem(image);
                layout.invalidate();
            }

        };


        selectDialog = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog).
                setIcon(android.R.drawable.ic_menu_set_as).
                setTitle(getString(R.string.add_element)).
                setView(selectedView).
                create();

        selectDialog.show();
    }

    /**
     * Passing null makes loadScreen generate the default layout for the current orientation and
     * save the map immediately.
     */
    final void resetControls() {
        //reset to default skin
        try {
            loadScreen(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs close, and the immersive flags are applied again each time
        // so the bars hide once more.
        if (hasFocus == true)
            hideSystemUI();
    }

    @SuppressLint("NewApi")
    private void hideSystemUI() {
        // Only window mode 0 hides the navigation and status bars; modes 1 and 2 keep the system
        // bars visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && screenMode == 0)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }
}
