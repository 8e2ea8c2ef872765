/*
 * Drives a three-step wizard inside the frame with id 12345: circuit type list, schematic grid,
 * then circuit data editor. goNext and goBack replace the fragment in that frame and call
 * updateControls, which shows or hides toolbar buttons for the fragment now shown.
 * currentSchematic carries the chosen circuit type from the list to the grid and editor, and the
 * static currentTab remembers which tab screen was last chosen, across instances. Finishing the
 * editor starts SchematicActivity with the collected circuit and closes the wizard. The popup menu
 * saves theme or orientation choices and restarts the process so that onCreate applies them.
 */
package com.garsavio.circuitcalculator;

import schematic.SchematicElement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garsavio.circuitcalculator.demo.R;
import com.garsavio.notes.NotesActivity;
import com.garsavio.notes.NoteSection;
import com.garsavio.tools.ToolsActivity;
import com.garsavio.tools.CircuitTool;

import calc2.CircuitAdapter;
import calc2.Circuit;
import calc2.CircuitComponent;
import calc2.IndexRange;
import calc2.Schematic;

import ui.BaseActivity;
import ui2.UiHelper;

/*
	Circuit wizard: circuit type list, schematic grid and circuit data editor,
	with the tab bar to the other screens.
*/
public final class WizardActivity extends Activity
                                  implements View.OnClickListener,
                                             PopupMenu.OnMenuItemClickListener {
	/**
	 * Static so the value survives between activity instances; openTab and openItem set 0, 1, 3, 4
	 * or 5, and updateControls maps it to a tab child index.
	 */
	private static int currentTab;

	private ImageButton menuButton;
	private ImageButton wizardButton, resourcesButton;
	private ImageButton prevButton, nextButton;
	private ImageButton helpButton;
	private HorizontalScrollView tabScroll;
	private LinearLayout tabBar;
	/**
	 * Cast to Schematic in goNext and openResources, so every value stored here must implement
	 * Schematic as well as being an enum.
	 */
	private Enum currentSchematic = null; // Selected schematic type.

	private void goNext() { // Next button pressed.
		// 12345 is the id given to the fragment frame in onCreate.
		final Fragment newFragment=getFragmentManager().findFragmentById(12345);

		if (newFragment instanceof SchematicGridFragment) { // Show circuit data.
			final Fragment f=CircuitEditorFragment.newInstance();
			final Bundle b=f.getArguments();
			// Needs currentSchematic set by openItem or setSchematic; a component that is not a
			// Circuit is wrapped in CircuitAdapter so the editor always receives a Circuit under
			// "circuit".
			final CircuitComponent circ=((Schematic)currentSchematic).getCircuit();

			b.putSerializable("circuit", circ instanceof Circuit? (Circuit)circ
			                                                    : new CircuitAdapter(circ));
			f.setArguments(b);
			getFragmentManager().beginTransaction().replace(12345, f).commit();
			updateControls(f);
		} else if (newFragment instanceof CircuitEditorFragment) { // Show circuit page.
			// A null result leaves the editor on screen so the user can correct the data.
			final Circuit c=((CircuitEditorFragment)newFragment).collectCircuit();

			if (c != null) {
				// Reset to 0 so the design tab is the current one when tabs are shown again.
				currentTab=0;
				startActivity(new Intent(WizardActivity.this, SchematicActivity.class).putExtra("new", c));
				// Finishing keeps Back on the schematic screen from returning into the wizard.
				finish();
			}
		}
	}

	private void goBack() { // Prev button pressed.
		final Fragment newFragment=getFragmentManager().findFragmentById(12345);

		if (newFragment instanceof SchematicGridFragment) { // Show circuit list.
			// The grid's selection is handed to the list so the list can show it as preselected.
			final Enum selectFor=((SchematicGridFragment)newFragment).getSelected(); // Get selection.
			final Fragment f=CircuitListFragment.newInstance();
			final Bundle b=f.getArguments();

			b.putSerializable("sch", selectFor);
			f.setArguments(b);
			getFragmentManager().beginTransaction().replace(12345, f).commit();
			updateControls(f);
		} else if (newFragment instanceof CircuitEditorFragment) { // Show scheme with select.
			final Fragment f=SchematicGridFragment.newInstance();
			final Bundle b=f.getArguments();

			// Going back from the editor rebuilds the grid for the same schematic type that led to
			// the editor.
			b.putSerializable("sch", currentSchematic);
			f.setArguments(b);
			getFragmentManager().beginTransaction().replace(12345, f).commit();
			updateControls(f);
		}
	}

	private void showExitConfirm() {
		final TextView v=new TextView(this);

		v.setText(R.string.MsgExitConfirm);
		v.setGravity(Gravity.CENTER_HORIZONTAL);
		new AlertDialog.Builder(this)
		               .setIcon(R.mipmap.ico)
		               .setTitle(R.string.TtlConfirm)
		               .setView(v)
		               .setPositiveButton(R.string.BtnTxtOk, new DialogInterface.OnClickListener() {
		                                                          public final void onClick(final DialogInterface di, final int n) {
		                                                              finish();
		                                                              // After finish, System.exit ends the whole process
		                                                              // rather than only this activity.
		                                                              System.exit(0);
		                                                          }
		                                                     }
		                                 )
		               .setNegativeButton(R.string.BtnTxtCancel, null)
		               .show();
	}

	private View createTabButton(final int image, final int text) {
		// onClick matches tab presses against the R.string.BtnTab ids, and text is one of those
		// ids for every tab made here.
		final TextView result=UiHelper.createButton(this, text, this);
		final ImageView img=UiHelper.createTintedImage(this, image);

		result.setCompoundDrawablesWithIntrinsicBounds(img.getDrawable(), null, null, null);

		return result;
	}

	private void restartApp() {
		final Intent launchIntent=getPackageManager().getLaunchIntentForPackage(getPackageName());

		if (launchIntent != null) {
			// makeRestartActivityTask clears the task, and exiting the process makes the next
			// start run onCreate again, which reads the saved theme and orientation.
			startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));
			Runtime.getRuntime().exit(0);
		}
	}

	private void updateControls(final Fragment f) {
		// Worked cases: list gives GONE, so wizard, prev, next and help are hidden and menu and
		// tabs are shown; grid shows prev disabled and next with the next icon; editor enables
		// prev and shows the apply icon on next.
		final int vis=f instanceof CircuitListFragment? View.GONE
		                                              : View.VISIBLE; // Hide wizard, prev and help buttons in first screen (circuit type list).

		nextButton.setImageResource(f instanceof CircuitEditorFragment? R.drawable.ico_wizard_apply
		                                                              : R.drawable.ico_wizard_next);
		wizardButton.setVisibility(vis);
		// Hidden on every screen, so openResources is reached only if another path shows this
		// button.
		resourcesButton.setVisibility(View.GONE);
		prevButton.setVisibility(vis);
		prevButton.setEnabled(f instanceof CircuitEditorFragment? true
		                                                        : false);
		nextButton.setVisibility(f instanceof SchematicGridFragment ||
		                         f instanceof CircuitEditorFragment? View.VISIBLE
		                                                           : View.GONE);
		helpButton.setVisibility(vis);

		// Menu button and tabs are shown only in first screen.
		menuButton.setVisibility(vis==View.VISIBLE? View.GONE
		                                          : View.VISIBLE);
		tabScroll.setVisibility(vis==View.VISIBLE? View.GONE
		                                          : View.VISIBLE);

		if (vis==View.GONE) { // Scroll to current tab.
			// Maps currentTab to a tab child: 0 and 1 both give child 0, 3 gives 2, 4 gives 3, 5
			// gives 4.
			final View tab=tabBar.getChildAt(Math.max(currentTab-1, 0));

			if (tab != null) {
				// The 200 ms delay lets the tab be laid out first, since before layout its bounds
				// are still zero.
				tab.postDelayed(new Runnable() {
					                public final void run() {
					                	// Because right minus left equals width, this is (2 times
					                	// left) shifted right by one, the tab's left edge: left
					                	// 300, right 420, width 120 gives 600>>1 = 300.
					                	tabScroll.smoothScrollTo((tab.getLeft()+tab.getRight()-tab.getWidth())>>1, 0);
					                }
				                },
				                200);
			}
		}
	}

	private void openResources() {
		// Measurements and notes of the current schematic are passed as Base64 strings made by
		// TheApp.serializeToBase64.
		startActivity(new Intent(this, ResourceListActivity.class)
		                      .putExtra("tools", TheApp.serializeToBase64(((Schematic)currentSchematic).getMeasurements()))
		                      .putExtra("notes", TheApp.serializeToBase64(((Schematic)currentSchematic).getNotes())));
	}

	private final void openTab(final int id) {
		// id is the string resource of a tab or menu item; any other id returns at once without
		// leaving this screen.
		Intent in;

		switch (id) {
			case R.string.BtnTabDesign:
				currentTab=0;
				in=new Intent(this, SchematicActivity.class);
				break;
			case R.string.BtnTabReverse:
				currentTab=1;
				in=new Intent(this, ReverseActivity.class);
				break;
			case R.string.BtnTabTools:
				currentTab=3;
				in=new Intent(this, ToolsActivity.class);
				break;
			case R.string.BtnTabNotes:
				currentTab=4;
				in=new Intent(this, NotesActivity.class);
				break;
			case R.string.BtnTabLogic:
				currentTab=5;
				in=new Intent(this, LogicSolverActivity.class);
				break;
			// The BtnPopEye entry starts BaseActivity without changing currentTab.
			case R.string.BtnPopEye:
				in=new Intent(this, BaseActivity.class);
				break;
			default:
				return;
		}

		startActivity(in);
		// The wizard closes whenever another tab screen is opened.
		finish();
	}

	final void openItem(final IndexRange item, final String group) { // Activate item selected by user.
		// Calculator and note items open their screens with the item name as an extra, and the
		// wizard stays open beneath them.
		if (item instanceof CircuitTool) { // Open calculator item.
			currentTab=3;
			startActivity(new Intent(this, ToolsActivity.class)
			                      .putExtra("calc", item.name()));
		} else if (item instanceof NoteSection) { // Open note item.
			currentTab=4;
			startActivity(new Intent(this, NotesActivity.class)
			                      .putExtra("note", item.name())
			                      .putExtra("sub", group));
		} else { // Schematic selected, show schematic grid.
			currentTab=0;
			// Any item that is neither a CircuitTool nor a NoteSection must be an Enum, or this
			// cast throws.
			currentSchematic=(Enum)item;

			final Fragment f=SchematicGridFragment.newInstance();

			// updateControls only tests the fragment's type, so calling it before the commit is
			// harmless.
			updateControls(f);
			// Stored in the intent because onCreate reads "sch" when the activity is rebuilt, so a
			// rebuilt wizard opens the list with this type preselected.
			getIntent().putExtra("sch", item);

			final Bundle b=new Bundle();

			b.putSerializable("sch", item);
			f.setArguments(b);
			getFragmentManager().beginTransaction().replace(12345, f).commit();
		}
	}

	final void setSchematic(final Enum sch) {
		currentSchematic=sch;
		// goNext only acts when the grid fragment is showing, where it opens the editor for sch.
		goNext(); // Start editor fragment.
	}

	@Override // Overrides android.app.Activity
	public final void onBackPressed() {
		// On the first screen Back asks before leaving; on the grid or editor it steps back one
		// screen.
		if (getFragmentManager().findFragmentById(12345) instanceof CircuitListFragment) { // Confirm exit.
			setResult(RESULT_CANCELED);
			showExitConfirm();
		} else {
			goBack();
		}
	}

	@Override // Overrides android.view.View.OnClickListener
	public final void onClick(final View v) {
		// Toolbar buttons are matched by the drawable they were created with, tab buttons and menu
		// items by their string resource.
		switch (v.getId()) {
			case R.drawable.ico_wizard_prev:
				goBack();
				break;
			case R.drawable.ico_wizard_next:
				goNext();
				break;
			// This button carries the return icon only when onCreate received a circuit to edit.
			case R.drawable.ico_return: {
				setResult(RESULT_CANCELED);
				startActivity(new Intent(this, SchematicActivity.class));
				finish();
				break;
			}
			// Returns to the list, preselecting the type of the circuit being edited, else the
			// current schematic, else nothing.
			case R.drawable.ico_wizard: {
				final Fragment f=CircuitListFragment.newInstance();
				final Circuit c=(Circuit)getIntent().getSerializableExtra("circuit");

				if (c != null) {
					final Bundle b=f.getArguments();

					b.putSerializable("sch", c.type);
					f.setArguments(b);
				} else if (currentSchematic != null) {
					final Bundle b=f.getArguments();

					b.putSerializable("sch", currentSchematic);
					f.setArguments(b);
				}

				getFragmentManager().beginTransaction().replace(12345, f).commit();
				updateControls(f);
				break;
			}
			case R.drawable.ico_resources:
				openResources();
				break;
			case R.string.BtnTabDesign:
			case R.string.BtnTabReverse:
			case R.string.BtnTabTools:
			case R.string.BtnTabNotes:
			case R.string.BtnTabLogic:
			case 2131034275:
				openTab(v.getId());
				break;
			// Group 1 holds the top items, group 5 the themes and group 6 the orientations, each
			// numbered by its order argument.
			case R.drawable.ico_menu: { // Fill popup menu and show.
				UiHelper.hideKeyboard(this);

				final PopupMenu m=new PopupMenu(this, v);

				m.setOnMenuItemClickListener(this);

				final Menu menu=m.getMenu();

				menu.add(1, R.string.BtnTabDesign, 1, R.string.BtnTabDesign).setIcon(R.drawable.ico_sch_design);
				menu.add(1, R.string.BtnTabReverse, 2, R.string.BtnTabReverse).setIcon(R.drawable.ico_sch_reverse);
				menu.add(1, R.string.BtnTabTools, 3, R.string.BtnTabTools).setIcon(R.drawable.ico_tools);
				menu.add(1, R.string.BtnTabNotes, 4, R.string.BtnTabNotes).setIcon(R.drawable.ico_notes);
				menu.add(1, R.string.BtnTabLogic, 5, R.string.BtnTabLogic).setIcon(R.drawable.ico_logic_solver);

				final Menu mSettings=menu.addSubMenu(1, R.string.BtnPopSettings, 6, R.string.BtnPopSettings).setIcon(R.drawable.ico_settings);
				final Menu mTheme=mSettings.addSubMenu(5, R.string.BtnPopTheme, 0, R.string.BtnPopTheme).setIcon(R.drawable.ico_theme);
				MenuItem mi;
				// DayNight is ordered right after the last theme added: order 5 below Lollipop,
				// order 7 from Lollipop up.
				int themeCount=4; // Number of theme items added before DayNight.

				mi=mTheme.add(5, R.string.BtnPopThemeDark, 1, R.string.BtnPopThemeDark);
				mi.setCheckable(true);
				// Each item is checked when its name equals the saved theme, the same strings
				// onMenuItemClick saves.
				mi.setChecked("Dark".equals(TheApp.getCurrentTheme()));
				mi=mTheme.add(5, R.string.BtnPopThemeLight, 2, R.string.BtnPopThemeLight);
				mi.setCheckable(true);
				mi.setChecked("Light".equals(TheApp.getCurrentTheme()));
				mi=mTheme.add(5, R.string.BtnPopThemeHoloDark, 3, R.string.BtnPopThemeHoloDark);
				mi.setCheckable(true);
				mi.setChecked("HoloDark".equals(TheApp.getCurrentTheme()));
				mi=mTheme.add(5, R.string.BtnPopThemeHoloLight, 4, R.string.BtnPopThemeHoloLight);
				mi.setCheckable(true);
				mi.setChecked("HoloLight".equals(TheApp.getCurrentTheme()));
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					mi=mTheme.add(5, R.string.BtnPopThemeMaterialDark, 5, R.string.BtnPopThemeMaterialDark);
					mi.setCheckable(true);
					mi.setChecked("MaterialDark".equals(TheApp.getCurrentTheme()));
					mi=mTheme.add(5, R.string.BtnPopThemeMaterialLight, 6, R.string.BtnPopThemeMaterialLight);
					mi.setCheckable(true);
					mi.setChecked("MaterialLight".equals(TheApp.getCurrentTheme()));
					themeCount=6;
				}
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
					mi=mTheme.add(5, R.string.BtnPopThemeDayNight, themeCount+1, R.string.BtnPopThemeDayNight);
					mi.setCheckable(true);
					mi.setChecked("DayNight".equals(TheApp.getCurrentTheme()));
				}
				final Menu mOrientation=mSettings.addSubMenu(6, R.string.BtnPopOrientation, 0, R.string.BtnPopOrientation).setIcon(R.drawable.ico_orientation);
				// Compared against ActivityInfo screen orientation constants, the same values
				// onMenuItemClick saves.
				final int orientation=TheApp.getSavedOrientation();
				mi=mOrientation.add(6, R.string.BtnPopOrientationAuto, 1, R.string.BtnPopOrientationAuto);
				mi.setCheckable(true);
				mi.setChecked(orientation==ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				mi=mOrientation.add(6, R.string.BtnPopOrientationPortrait, 2, R.string.BtnPopOrientationPortrait);
				mi.setCheckable(true);
				mi.setChecked(orientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				mi=mOrientation.add(6, R.string.BtnPopOrientationLandscape, 3, R.string.BtnPopOrientationLandscape);
				mi.setCheckable(true);
				mi.setChecked(orientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				mi=mOrientation.add(6, R.string.BtnPopOrientationLandscapeRev, 4, R.string.BtnPopOrientationLandscapeRev);
				mi.setCheckable(true);
				mi.setChecked(orientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

				menu.add(1, R.string.BtnPopHelp, 7, R.string.BtnPopHelp).setIcon(R.drawable.ico_help);
				menu.add(1, R.string.BtnPopAbout, 8, R.string.BtnPopAbout).setIcon(R.drawable.ico_copyright);
				UiHelper.prepareMenuIcons(this, m);
				m.show();
				break;
			}
			case R.drawable.ico_help: {
				// On the list screen the main wizard help topic is shown; the grid and editor
				// switch to the selected schematic or circuit.
				String topic="help", group="wizard"; // Default is to open to Help/help main topic.

				final Fragment f=getFragmentManager().findFragmentById(12345);

				if (f instanceof SchematicGridFragment) {
					topic=((SchematicGridFragment)f).getSelectedName();
					group=null;
				}
				if (f instanceof CircuitEditorFragment) {
					topic=((CircuitEditorFragment)f).getCircuitName();
					group="in";
				}

				UiHelper.showHelpDialog(this, topic, group);
				break;
			}
		}
	}

	@Override // Overrides android.app.Activity
	protected final void onCreate(final Bundle s) {
		// The theme must be set before super.onCreate and the no-title feature requested before
		// setContentView, or they do not take effect.
		setTheme(TheApp.getAppThemeResId());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(s);
		SchematicElement.applyTheme(TheApp.resolveThemeName());
		// A launcher start over an already running task closes this new copy, so the existing task
		// is shown instead.
		if (!isTaskRoot()
			&& getIntent().hasCategory("android.intent.category.LAUNCHER")
			&& "android.intent.action.MAIN".equals(getIntent().getAction())) { // Launched from launcher over an existing task.

			finish();
			return;
		}

		{ // Fill new layout.
			Fragment f=null;
			final Circuit c=(Circuit)getIntent().getSerializableExtra("circuit");

			// A circuit extra opens the editor directly, with currentSchematic taken from the
			// circuit's type so Back leads to the matching grid.
			if (c != null) {
				currentSchematic=c.type;
				f=CircuitEditorFragment.newInstance();

				final Bundle b=f.getArguments();

				b.putSerializable("circuit", c);
				f.setArguments(b);
			} else { // Prepare list of circuit types.
				f=CircuitListFragment.newInstance();

				// Without a circuit the wizard starts on the type list, preselecting "sch" when
				// the intent has one.
				final Enum sch=(Enum)getIntent().getSerializableExtra("sch"); // Pre-selected scheme.

				if (sch != null) {
					final Bundle b=f.getArguments();

					b.putSerializable("sch", sch);
					f.setArguments(b);
				}
			}

			final LinearLayout l2=new LinearLayout(this);
			LinearLayout l3;
			LinearLayout l4;
			// Width 0 with weight 1 makes the tab scroller and the resources, prev and next
			// buttons share the free width, while menu and help keep their own size.
			final LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,
			                                                                LinearLayout.LayoutParams.WRAP_CONTENT,
			                                                                1);

			l2.setOrientation(LinearLayout.VERTICAL);
			l2.addView(l3=new LinearLayout(this));
			l3.addView(menuButton=UiHelper.createToolbarButton(this, R.drawable.ico_menu, this));
			l4=new LinearLayout(this);
			l4.addView(createTabButton(R.drawable.ico_sch_design, R.string.BtnTabDesign));
			l4.addView(createTabButton(R.drawable.ico_sch_reverse, R.string.BtnTabReverse));
			l4.addView(createTabButton(R.drawable.ico_tools, R.string.BtnTabTools));
			l4.addView(createTabButton(R.drawable.ico_notes, R.string.BtnTabNotes));
			l4.addView(createTabButton(R.drawable.ico_logic_solver, R.string.BtnTabLogic));
			l3.addView(tabScroll=new HorizontalScrollView(this), p);
			tabScroll.addView(tabBar=l4);
			// The return icon replaces the wizard icon when editing an existing circuit, and
			// onClick handles the two icons differently.
			l3.addView(wizardButton=UiHelper.createToolbarButton(this, c==null? R.drawable.ico_wizard
			                                                                 : R.drawable.ico_return, this));
			l3.addView(resourcesButton=UiHelper.createToolbarButton(this, R.drawable.ico_resources, this), p);
			l3.addView(prevButton=UiHelper.createToolbarButton(this, R.drawable.ico_wizard_prev, this), p);
			l3.addView(nextButton=UiHelper.createToolbarButton(this, R.drawable.ico_wizard_next, this), p);
			l3.addView(helpButton=UiHelper.createToolbarButton(this, R.drawable.ico_help, this));

			final FrameLayout l;

			l2.addView(l=new FrameLayout(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			                                                                  LinearLayout.LayoutParams.MATCH_PARENT));
			// Every fragment transaction in this class targets this id.
			l.setId(12345);
			setContentView(l2);

			getFragmentManager().beginTransaction().replace(l.getId(), f).commit();
			updateControls(f);
		}
	}

	@Override // Overrides android.widget.PopupMenu.OnMenuItemClickListener
	public final boolean onMenuItemClick(final MenuItem item) {
		// Items are identified by the string resource used as their id when onClick built the
		// menu.
		switch (item.getItemId()) {
			case 2131036551:
			case R.string.BtnPopAbout: {
				final TextView v=new TextView(this);

				// The About text formats the app name and the version string "6.2" into
				// AboutNameDemo2, then appends AboutText.
				v.setText(getString(R.string.AboutNameDemo2, getString(R.string.AppName), "6.2")
				          +getString(R.string.AboutText));
				v.setGravity(Gravity.CENTER_HORIZONTAL);
				new AlertDialog.Builder(this)
				               .setIcon(R.mipmap.ico)
				               .setTitle(R.string.TtlAbout)
				               .setView(v)
				               .setPositiveButton(R.string.BtnTxtOk, null)
				               .setNeutralButton(R.string.BtnRateApp, new DialogInterface.OnClickListener() {
				                                                           public void onClick(final DialogInterface di, final int i) {
								                                                       UiHelper.openRateApp(WizardActivity.this);
								                                                       di.dismiss();
							                                                       }
								                                              }
				               )
				               .show();
				return true;
			}
			case R.string.BtnTabDesign:
			case R.string.BtnTabReverse:
			case R.string.BtnTabTools:
			case R.string.BtnTabNotes:
			case R.string.BtnTabLogic:
			case R.string.BtnPopEye:
			case 2131034247:
			case 2131034257:
			case 2131034260:
			case 2131034275:
			case 2131034276:
				openTab(item.getItemId());
				return true;
			case R.string.BtnPopThemeDark:
				// Each theme name saved here is the string compared when the menu marks the
				// current theme.
				TheApp.saveTheme("Dark");
				restartApp();
				return true;
			case R.string.BtnPopThemeLight:
				TheApp.saveTheme("Light");
				restartApp();
				return true;
			case R.string.BtnPopThemeHoloDark:
				TheApp.saveTheme("HoloDark");
				restartApp();
				return true;
			case R.string.BtnPopThemeHoloLight:
				TheApp.saveTheme("HoloLight");
				restartApp();
				return true;
			case R.string.BtnPopThemeMaterialDark:
				TheApp.saveTheme("MaterialDark");
				restartApp();
				return true;
			case R.string.BtnPopThemeMaterialLight:
				TheApp.saveTheme("MaterialLight");
				restartApp();
				return true;
			case R.string.BtnPopThemeDayNight:
				TheApp.saveTheme("DayNight");
				restartApp();
				return true;

			case R.string.BtnPopOrientationAuto:
				// -1, 1, 0 and 8 are the values of ActivityInfo's UNSPECIFIED, PORTRAIT, LANDSCAPE
				// and REVERSE_LANDSCAPE orientation constants.
				TheApp.saveOrientation(-1);
				restartApp();
				break;

			case R.string.BtnPopOrientationPortrait:
				TheApp.saveOrientation(1);
				restartApp();
				return true;

			case R.string.BtnPopOrientationLandscape:
				TheApp.saveOrientation(0);
				restartApp();
				return true;

			case R.string.BtnPopOrientationLandscapeRev:
				TheApp.saveOrientation(8);
				restartApp();
				return true;
			case R.string.BtnPopHelp:
			case 2131036552:
				UiHelper.showHelpDialog(this, "help", null);
				return true;
		}

		// false tells the popup that this item was not handled here.
		return false;
	}
}
