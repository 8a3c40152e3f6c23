/*
 * Lets the player choose import options, find waypoint folders under the game directory and copy
 * waypoints from one of them into the current world. Scanning and importing run on background
 * futures, and their results are handed back to the client thread through Minecraft.execute before
 * any field or widget is touched. Each option change that adds or removes a row calls init(),
 * which discards every widget and rebuilds the layout from the option fields, so those fields hold
 * the state of record. All layout is done in a virtual space of the GUI size divided by
 * screenScale; render scales drawing back up, and mouse input is divided down to match.
 */
package com.rennotec.importers.xaero;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.UiScale;
import com.rennotec.client.WaypointStorage;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.client.screen.CustomIconPickerScreen;
import com.rennotec.client.screen.IconPickerScreen;
import com.rennotec.client.screen.ScreenPopupHost;
import com.rennotec.client.screen.UiButton;
import com.rennotec.client.screen.UiConfigValues;
import com.rennotec.client.screen.UiDropdown;
import com.rennotec.client.screen.UiIconButton;
import com.rennotec.client.screen.UiToggle;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class XaeroImportScreen extends CompatScreen {
	/**
	 * CURRENT_WORLD resolves the source profile from the scan for the running session;
	 * OTHER_WORLDS uses the row chosen in the profile list.
	 */
	private enum ImportSource {
		CURRENT_WORLD,
		OTHER_WORLDS
	}

	/**
	 * Row captions are drawn by render from rowLabels rather than as widgets; x and y are in
	 * virtual, unscaled coordinates.
	 */
	private record RowLabel(String text, int x, int y) {
	}

	/**
	 * Layout sizes in virtual units, before screenScale is applied by render.
	 */
	private static final int HEADER_H = 24;
	private static final int PAD = 12;
	private static final int ROW_H = 20;
	private static final int GAP = 6;
	private static final int LIST_HEADER_H = 22;
	private static final int LIST_ROW_H = 18;
	private static final int LIST_CONTENT_PAD_X = 8;
	private static final int LIST_CONTENT_PAD_Y = 6;

	private final Screen parent;

	/**
	 * Set from the menu scale setting on every layout pass; width, height and all mouse input are
	 * divided by it.
	 */
	private float screenScale = 1.0f;

	/**
	 * Stays null until a scan completes with a result; a failed scan also leaves it null.
	 */
	private XaeroWaypointImporter.ScanResult scan;
	/**
	 * Set while a scan or an import runs; it disables Rescan, blocks startImport and makes
	 * validation report a busy state.
	 */
	private boolean scanning;
	/**
	 * Once set, init no longer starts a scan by itself, so a failed scan does not retrigger on the
	 * init its own completion calls; only Rescan tries again.
	 */
	private boolean scanAttempted;
	private String status;

	private ImportSource importSource = ImportSource.CURRENT_WORLD;
	private XaeroWaypointImporter.DuplicateMode duplicateMode = XaeroWaypointImporter.DuplicateMode.SKIP;
	private boolean createImportedFolder = true;
	private String importedFolderName = "Xaero Import";
	private boolean addBlockDisplays = false;
	/**
	 * Filled in by normalizePresetSelection during each layout pass; it stays empty only when no
	 * preset can be found at all.
	 */
	private String selectedLabelPresetId = "";
	private XaeroWaypointImporter.IconMode iconMode = XaeroWaypointImporter.IconMode.INITIAL;
	private XaeroWaypointImporter.BlockIconMode blockIconMode = XaeroWaypointImporter.BlockIconMode.WAYPOINT_BLOCK;
	private String fixedBlockIconId = "minecraft:grass_block";
	private String customIconFile = "";
	private XaeroWaypointImporter.LabelHeightSource labelHeightSource = XaeroWaypointImporter.LabelHeightSource.PRESET;

	private List<XaeroWaypointImporter.Profile> profiles = List.of();
	/**
	 * Index into profiles, or -1 for no selection.
	 */
	private int selectedProfileIndex = -1;
	/**
	 * Pixel offset of the profile list; mouseScrolled only bounds it loosely, and renderProfiles
	 * clamps it to the real content height.
	 */
	private int listScroll;

	private int panelX;
	private int panelY;
	private int panelW;
	private int panelH;
	private int listX;
	private int listY;
	private int listW;
	private int listH;
	private int optionsX;
	private int optionsY;
	private int optionsW;
	private int optionsH;
	private final List<RowLabel> rowLabels = new ArrayList<>();
	/**
	 * Hover area for the block-display tooltip; a width of 0 turns the tooltip off until the row
	 * is laid out again.
	 */
	int addBlockTipX;
	int addBlockTipY;
	int addBlockTipW;
	int addBlockTipH;
	/**
	 * Recreated on every init; startScan writes its active flag, so it must exist before a scan
	 * can start.
	 */
	private UiButton importButton;

	public XaeroImportScreen(Screen parent) {
		super(Component.literal("Import Xaero Minimap Waypoints"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// The order matters: options need the panel position, the profile list starts at the y
		// returned by the options, and the footer creates importButton before refreshScanState may
		// call startScan, which writes to it.
		resetModalState();
		configurePanelLayout();
		int optionEndY = initImportOptions();
		initProfileListAndFooter(optionEndY);
		refreshScanState();
	}

	/**
	 * Registers the widget with the screen so it is drawn and receives input.
	 */
	void addFormWidget(AbstractWidget widget) {
		addRenderableWidget(widget);
	}

	void addFormWidget(AbstractWidget widget, int rowY, int rowHeight) {
		addRenderableWidget(widget);
	}

	/**
	 * The caption is drawn at the given virtual position on the next render.
	 */
	void addFormLabel(String text, int x, int y) {
		rowLabels.add(new RowLabel(text, x, y));
	}

	/**
	 * Runs the full init again, so every widget and label is rebuilt from the current field
	 * values.
	 */
	void rebuildForm() {
		init();
	}

	/**
	 * Clears widgets and captions so repeated init calls do not stack duplicates, and closes any
	 * open dropdown menu so no menu of a discarded widget stays on screen.
	 */
	private void resetModalState() {
		clearWidgets();
		rowLabels.clear();
		addBlockTipX = 0;
		addBlockTipY = 0;
		addBlockTipW = 0;
		addBlockTipH = 0;
		UiDropdown.closeAnyMenu();
	}

	/**
	 * Example: a 960×540 scaled window with screenScale 1.5 gives a virtual 640×360 screen.
	 */
	private void configurePanelLayout() {
		Minecraft mc = Minecraft.getInstance();
		ModConfig cfg = WaypointsClient.getConfig();
		screenScale = UiScale.menuScaleFactor(mc, cfg);
		int actualW = mc.getWindow().getGuiScaledWidth();
		int actualH = mc.getWindow().getGuiScaledHeight();
		width = Math.max(1, Math.round(actualW / screenScale));
		height = Math.max(1, Math.round(actualH / screenScale));
		// Must run before optionRowCount, since the number of rows depends on whether the selected
		// preset shows an icon.
		normalizePresetSelection();

		int margin = 16;
		// Header, 40 for the options section heading and padding, the option rows with a GAP
		// between each pair, 148 for the profile list, then status line, button row and bottom
		// padding. With 7 rows: 24+40+140+36+148+6+14+6+20+12 = 446.
		int desiredH = HEADER_H
			+ 40
			+ (ROW_H * optionRowCount()) + (GAP * Math.max(0, optionRowCount() - 1))
			+ 148
			+ GAP
			+ 14
			+ GAP
			+ 20
			+ PAD;
		// Width is kept between 560 and 760 even if the screen is narrower; a 640-wide screen
		// gives 608.
		panelW = Math.min(760, Math.max(560, width - (margin * 2)));
		// Height wants at least 320 but is capped at the screen minus margins; a 360-high screen
		// caps the 446 above to 328.
		panelH = Math.min(
			Math.max(1, height - (margin * 2)),
			Math.max(320, desiredH)
		);
		panelX = (width - panelW) / 2;
		panelY = (height - panelH) / 2;

		optionsX = panelX + PAD;
		optionsY = panelY + HEADER_H + 8;
		optionsW = panelW - (PAD * 2);
	}

	/**
	 * Has to mirror the rows the add*Options methods create: 5 fixed rows (source, duplicates,
	 * folder toggle, block displays, preset), the folder-name row, the label-height row, and the
	 * icon rows that depend on preset and icon mode. The result ranges from 6 to 10.
	 */
	private int optionRowCount() {
		LabelPreset selectedPreset = LabelPresetStore.findById(selectedLabelPresetId);
		boolean presetHasIcon = XaeroWaypointImporter.presetHasVisibleIcon(selectedPreset);
		return 5
			+ (createImportedFolder ? 1 : 0)
			+ 1
			+ (presetHasIcon ? 1 : 0)
			+ ((presetHasIcon && iconMode == XaeroWaypointImporter.IconMode.BLOCK) ? 1 : 0)
			+ ((presetHasIcon && iconMode == XaeroWaypointImporter.IconMode.BLOCK
			&& blockIconMode == XaeroWaypointImporter.BlockIconMode.SET_BLOCK_FOR_ALL) ? 1 : 0)
			+ ((presetHasIcon && iconMode == XaeroWaypointImporter.IconMode.CUSTOM) ? 1 : 0);
	}

	private int initImportOptions() {
		int x = optionsX + PAD;
		// Rows begin below the section heading that renderSection draws at the top of the options
		// box.
		int y = optionsY + LIST_HEADER_H + 6;
		int w = Math.max(1, optionsW - (PAD * 2));
		int labelW = 150;
		int controlX = x + labelW;
		int controlW = Math.max(160, w - labelW);

		int yAfterCore = addCoreImportOptions(x, y, w, controlX, controlW);
		int yAfterIcon = addIconImportOptions(x, yAfterCore, controlX, controlW);
		// Drops the GAP that follows the last row and adds 14 of bottom padding, giving the
		// options box height drawn by render.
		optionsH = Math.max(1, yAfterIcon - optionsY - GAP + 14);
		return yAfterIcon;
	}

	private int addCoreImportOptions(int x, int y, int w, int controlX, int controlW) {
		UiDropdown<ImportSource> sourceDd = new UiDropdown<>(
			controlX,
			y,
			controlW,
			20,
			List.of(ImportSource.CURRENT_WORLD, ImportSource.OTHER_WORLDS),
			importSource,
			v -> v == ImportSource.OTHER_WORLDS ? "Import from other worlds" : "Import from current world",
			v -> {
				// A source change calls normalizeSelection and then init, since the list area, the
				// default selection and the import button state all depend on the source.
				importSource = v != null ? v : ImportSource.CURRENT_WORLD;
				normalizeSelection();
				init();
			}
		);
		addRenderableWidget(sourceDd);
		// Captions sit 6 below the row top so they line up with the 20-high controls.
		rowLabels.add(new RowLabel("Source", x, y + 6));
		y += ROW_H + GAP;

		UiDropdown<XaeroWaypointImporter.DuplicateMode> dupDd = new UiDropdown<>(
			controlX,
			y,
			controlW,
			20,
			List.of(XaeroWaypointImporter.DuplicateMode.SKIP, XaeroWaypointImporter.DuplicateMode.OVERWRITE_EXISTING),
			duplicateMode,
			v -> v == XaeroWaypointImporter.DuplicateMode.OVERWRITE_EXISTING ? "Duplicates: Overwrite existing" : "Duplicates: Skip duplicates",
			v -> duplicateMode = v != null ? v : XaeroWaypointImporter.DuplicateMode.SKIP
		);
		addRenderableWidget(dupDd);
		rowLabels.add(new RowLabel("Duplicates", x, y + 6));
		y += ROW_H + GAP;

		int toggleW = 44;
		int toggleH = 14;
		// Toggles are right-aligned in the control column and centred in the row: (20 − 14) / 2 =
		// 3.
		int toggleX = controlX + controlW - toggleW;
		UiToggle groupToggle = new UiToggle(
			toggleX,
			y + ((ROW_H - toggleH) / 2),
			toggleW,
			toggleH,
			() -> createImportedFolder,
			v -> {
				// Rebuilds because the folder-name row appears or disappears with this toggle.
				createImportedFolder = v != null && v;
				init();
			}
		);
		addRenderableWidget(groupToggle);
		rowLabels.add(new RowLabel("Import to Folder", x, y + 6));
		y += ROW_H + GAP;

		if (createImportedFolder) {
			EditBox groupName = new EditBox(font, controlX, y, controlW, 20, Component.literal("Folder name"));
			// A blank stored name shows the default text in the box; the responder then stores the
			// trimmed value, or an empty string for null.
			groupName.setValue((importedFolderName == null || importedFolderName.isBlank()) ? "Xaero Import" : importedFolderName);
			groupName.setHint(Component.literal("Xaero Import"));
			groupName.setResponder(v -> importedFolderName = v != null ? v.trim() : "");
			addRenderableWidget(groupName);
			rowLabels.add(new RowLabel("Folder Name", x, y + 6));
			y += ROW_H + GAP;
		}

		UiToggle blockDisplaysToggle = new UiToggle(
			toggleX,
			y + ((ROW_H - toggleH) / 2),
			toggleW,
			toggleH,
			() -> addBlockDisplays,
			v -> addBlockDisplays = v != null && v
		);
		addRenderableWidget(blockDisplaysToggle);
		rowLabels.add(new RowLabel("Add Block Displays", x, y + 6));
		// The tooltip hot area covers the full row width, caption included, not only the toggle.
		addBlockTipX = x;
		addBlockTipY = y;
		addBlockTipW = w;
		addBlockTipH = ROW_H;
		y += ROW_H + GAP;

		LabelPreset selectedPreset = LabelPresetStore.findById(selectedLabelPresetId);
		// visiblePresetChoices puts the current preset into the list even when it is not among the
		// visible ones.
		List<LabelPreset> presets = visiblePresetChoices(selectedPreset);
		UiDropdown<LabelPreset> presetDd = new UiDropdown<>(
			controlX,
			y,
			controlW,
			20,
			presets,
			selectedPreset,
			p -> LabelPresetStore.displayName(p),
			p -> {
				// A preset with a null id keeps the previous selection, but the form is still
				// rebuilt.
				if (p != null && p.id != null) {
					selectedLabelPresetId = p.id;
				}
				init();
			}
		);
		addRenderableWidget(presetDd);
		rowLabels.add(new RowLabel("Label Preset", x, y + 6));
		y += ROW_H + GAP;

		UiDropdown<XaeroWaypointImporter.LabelHeightSource> heightDd = new UiDropdown<>(
			controlX,
			y,
			controlW,
			20,
			List.of(XaeroWaypointImporter.LabelHeightSource.PRESET, XaeroWaypointImporter.LabelHeightSource.XAERO),
			labelHeightSource,
			v -> v == XaeroWaypointImporter.LabelHeightSource.XAERO ? "Xaero height (1.0)" : "Preset height",
			v -> labelHeightSource = v != null ? v : XaeroWaypointImporter.LabelHeightSource.PRESET
		);
		addRenderableWidget(heightDd);
		rowLabels.add(new RowLabel("Label Height Source", x, y + 6));
		return y + ROW_H + GAP;
	}

	private int addIconImportOptions(int x, int y, int controlX, int controlW) {
		LabelPreset selectedPreset = LabelPresetStore.findById(selectedLabelPresetId);
		// With no visible icon in the preset there are no icon rows; the stored icon settings are
		// kept, and validation skips them too.
		if (!XaeroWaypointImporter.presetHasVisibleIcon(selectedPreset)) {
			return y;
		}

		UiDropdown<XaeroWaypointImporter.IconMode> iconModeDd = new UiDropdown<>(
			controlX,
			y,
			controlW,
			20,
			List.of(XaeroWaypointImporter.IconMode.INITIAL, XaeroWaypointImporter.IconMode.BLOCK, XaeroWaypointImporter.IconMode.CUSTOM),
			iconMode,
			v -> switch (v != null ? v : XaeroWaypointImporter.IconMode.INITIAL) {
				case INITIAL -> "Initial";
				case BLOCK -> "Block";
				case CUSTOM -> "Custom image for all";
			},
			v -> {
				iconMode = v != null ? v : XaeroWaypointImporter.IconMode.INITIAL;
				init();
			}
		);
		addRenderableWidget(iconModeDd);
		rowLabels.add(new RowLabel("Icon Source", x, y + 6));
		y += ROW_H + GAP;

		if (iconMode == XaeroWaypointImporter.IconMode.BLOCK) {
			// BLOCK returns here, so the custom-image row is never added alongside the block rows.
			return addBlockIconOptions(x, y, controlX, controlW);
		}

		if (iconMode == XaeroWaypointImporter.IconMode.CUSTOM) {
			UiButton customBtn = new UiButton(
				controlX,
				y,
				controlW,
				20,
				Component.literal((customIconFile != null && !customIconFile.isBlank()) ? customIconFile : "Choose custom image"),
				() -> {
					if (minecraft != null) {
						// The picker opens as a popup over this screen; its callback stores the
						// chosen file (empty for null), returns to this screen and rebuilds so the
						// button shows the file name.
						ScreenPopupHost.open(this, new CustomIconPickerScreen(this, name -> {
							customIconFile = name != null ? name : "";
							ScreenPopupHost.closeTo(this);
							init();
						}, customIconFile));
					}
				}
			);
			addRenderableWidget(customBtn);
			rowLabels.add(new RowLabel("Custom Image", x, y + 6));
			y += ROW_H + GAP;
		}
		return y;
	}

	private int addBlockIconOptions(int x, int y, int controlX, int controlW) {
		UiDropdown<XaeroWaypointImporter.BlockIconMode> blockModeDd = new UiDropdown<>(
			controlX,
			y,
			controlW,
			20,
			List.of(XaeroWaypointImporter.BlockIconMode.WAYPOINT_BLOCK, XaeroWaypointImporter.BlockIconMode.SET_BLOCK_FOR_ALL),
			blockIconMode,
			v -> v == XaeroWaypointImporter.BlockIconMode.SET_BLOCK_FOR_ALL ? "Set block for all" : "Use waypoint block",
			v -> {
				blockIconMode = v != null ? v : XaeroWaypointImporter.BlockIconMode.WAYPOINT_BLOCK;
				init();
			}
		);
		addRenderableWidget(blockModeDd);
		rowLabels.add(new RowLabel("Block Mode", x, y + 6));
		y += ROW_H + GAP;

		if (blockIconMode == XaeroWaypointImporter.BlockIconMode.SET_BLOCK_FOR_ALL) {
			UiIconButton blockBtn = new UiIconButton(
				controlX,
				y,
				controlW,
				20,
				() -> {
					if (minecraft != null) {
						ScreenPopupHost.open(this, new IconPickerScreen(this, id -> {
							// A null or blank choice keeps the previous block id, but the popup
							// still closes and the form rebuilds.
							if (id != null && !id.isBlank()) {
								fixedBlockIconId = id;
							}
							ScreenPopupHost.closeTo(this);
							init();
						}, false, null));
					}
				},
				() -> fixedBlockIconId,
				() -> Component.literal(fixedBlockIconId)
			);
			addRenderableWidget(blockBtn);
			rowLabels.add(new RowLabel("Block", x, y + 6));
			y += ROW_H + GAP;
		}
		return y;
	}

	private void initProfileListAndFooter(int optionsEndY) {
		listX = optionsX;
		listY = optionsEndY + 8;
		listW = optionsW;
		int buttonsY = panelY + panelH - PAD - 20;
		int statusY = buttonsY - GAP - 14;
		// The list fills the space down to the status line but is never shorter than 90.
		listH = Math.max(90, statusY - GAP - listY);

		int doneW = 90;
		int rescanW = 100;
		int importW = 160;
		int buttonsGap = 8;
		addRenderableWidget(new UiButton(panelX + PAD, buttonsY, doneW, 20, Component.literal("Done"), this::closeScreen));
		// The label and active state are fixed at init, so they refresh when the scan callback
		// calls init.
		UiButton rescanBtn = new UiButton(panelX + PAD + doneW + buttonsGap, buttonsY, rescanW, 20, Component.literal(scanning ? "Scanning..." : "Rescan"), this::startScan);
		rescanBtn.active = !scanning;
		addRenderableWidget(rescanBtn);
		importButton = new UiButton(panelX + panelW - PAD - importW, buttonsY, importW, 20, Component.literal("Import"), this::startImport, true, UiButton.Style.PRIMARY);
		// Starts disabled; normalizeSelection enables it once importValidationMessage returns
		// null.
		importButton.active = false;
		addRenderableWidget(importButton);
	}

	private void refreshScanState() {
		// Only the first init starts a scan by itself; later inits just re-derive the profile list
		// and the button state.
		if (scan == null && !scanning && !scanAttempted) {
			startScan();
		} else {
			rebuildProfiles();
			normalizeSelection();
		}
	}

	private void startScan() {
		if (scanning) {
			return;
		}

		Minecraft mc = Minecraft.getInstance();
		if (mc == null) {
			return;
		}

		Path mcDir = mc.gameDirectory.toPath();
		// State is cleared before the future starts, so the list and the import button show
		// nothing stale while scanning.
		scanning = true;
		scanAttempted = true;
		status = "Scanning Xaero minimap folders...";
		scan = null;
		profiles = List.of();
		selectedProfileIndex = -1;
		importButton.active = false;

		var fut = XaeroWaypointImporter.scanAsync(mcDir);
		// The callback hops onto the client thread before touching fields, and finishes with init
		// so the Rescan label and the list are rebuilt.
		fut.whenComplete((result, err) -> Minecraft.getInstance().execute(() -> {
			scanning = false;
			if (err == null && result != null) {
				scan = result;
				status = "Found " + result.profiles().size() + " Xaero world folder(s)";
				rebuildProfiles();
				normalizeSelection();
			} else {
				status = "Scan failed";
				scan = null;
			}
			init();
		}));
	}

	/**
	 * Takes the profile list from the scan; an index past the end falls back to 0, or to -1 when
	 * the list is empty, while -1 itself is left as is.
	 */
	private void rebuildProfiles() {
		if (scan == null || scan.profiles() == null) {
			profiles = List.of();
			return;
		}
		profiles = scan.profiles();
		if (selectedProfileIndex >= profiles.size()) {
			selectedProfileIndex = profiles.isEmpty() ? -1 : 0;
		}
	}

	private void normalizeSelection() {
		// Only the other-worlds source picks the first profile when nothing valid is selected; the
		// current-world source resolves its own profile.
		if (scan != null && profiles != null && !profiles.isEmpty() && importSource == ImportSource.OTHER_WORLDS) {
			if (selectedProfileIndex < 0 || selectedProfileIndex >= profiles.size()) {
				selectedProfileIndex = 0;
			}
		}
		// The import button is enabled exactly when validation passes; the null check covers calls
		// made before the footer has been built.
		if (importButton != null) {
			importButton.active = importValidationMessage() == null;
		}
	}

	/**
	 * Fallback order: the stored id, then the default preset, then the first of the player's own
	 * presets, otherwise empty.
	 */
	private void normalizePresetSelection() {
		LabelPreset preset = LabelPresetStore.findById(selectedLabelPresetId);
		if (preset == null) {
			preset = LabelPresetStore.defaultPreset();
		}
		if (preset == null) {
			List<LabelPreset> presets = LabelPresetStore.myPresets();
			preset = presets.isEmpty() ? null : presets.get(0);
		}
		selectedLabelPresetId = preset != null && preset.id != null ? preset.id : "";
	}

	/**
	 * Copies the visible presets and, if the selected one is not among them by id, puts it first
	 * so the dropdown can still show it as selected.
	 */
	private List<LabelPreset> visiblePresetChoices(LabelPreset selected) {
		ArrayList<LabelPreset> presets = new ArrayList<>(LabelPresetStore.visiblePresets());
		if (selected != null && selected.id != null) {
			boolean present = false;
			for (LabelPreset p : presets) {
				if (p != null && selected.id.equals(p.id)) {
					present = true;
					break;
				}
			}
			if (!present) {
				presets.add(0, selected);
			}
		}
		return presets;
	}

	private void startImport() {
		if (scan == null || scanning) {
			return;
		}
		// The validation message goes to the status line, and normalizeSelection brings the button
		// state back in line.
		String invalid = importValidationMessage();
		if (invalid != null) {
			status = invalid;
			normalizeSelection();
			return;
		}

		WaypointsClient.saveWaypoints();
		XaeroWaypointImporter.Profile sourceProfile;
		if (importSource == ImportSource.CURRENT_WORLD) {
			// The current-world profile is resolved at import time from the existing scan.
			sourceProfile = XaeroWaypointImporter.resolveCurrentSessionProfile(scan);
			if (sourceProfile == null) {
				status = "Could not find Xaero folder for current world/server.";
				return;
			}
		} else if (selectedProfileIndex < 0 || selectedProfileIndex >= profiles.size()) {
			status = "Select a world folder first.";
			normalizeSelection();
			return;
		} else {
			sourceProfile = profiles.get(selectedProfileIndex);
		}

		status = "Importing...";
		// Reuses the scanning flag so a second import or a rescan cannot start while this one
		// runs.
		scanning = true;
		importButton.active = false;

		// The ImportOptions record is built inside the background task, so the option fields are
		// read when that task runs.
		CompletableFuture.runAsync(() -> {
			XaeroWaypointImporter.ImportResult res = XaeroWaypointImporter.importIntoCurrentWorld(
				scan,
				sourceProfile,
				new XaeroWaypointImporter.ImportOptions(duplicateMode, createImportedFolder, importedFolderName, addBlockDisplays, selectedLabelPresetId, iconMode, blockIconMode, fixedBlockIconId, customIconFile, labelHeightSource)
			);
			// Results are posted back to the client thread; normalizeSelection re-enables the
			// import button for another run.
			Minecraft.getInstance().execute(() -> {
				scanning = false;
				normalizeSelection();
				status = "Imported: " + res.imported()
					+ " | Skipped: " + res.skippedDuplicates()
					+ " | Overwritten: " + res.overwritten()
					+ " | Failed lines: " + res.failedLines();
				WaypointsClient.toast("Xaero import complete: " + res.imported() + " imported");
			});
		}).exceptionally(ex -> {
			Minecraft.getInstance().execute(() -> {
				scanning = false;
				normalizeSelection();
				status = "Import failed";
			});
			return null;
		});
	}

	/**
	 * Returns its argument unchanged; the scissor coordinates in renderProfiles pass through it.
	 */
	private int sc(int v) {
		return v;
	}

	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
		// Mouse positions are brought into virtual space before any hit test or hover check.
		mouseX = Math.round(mouseX / screenScale);
		mouseY = Math.round(mouseY / screenScale);
		ModConfig cfg = WaypointsClient.getConfig();
		var poseStack = GuiCompat.pose(guiGraphics);
		poseStack.pushMatrix();
		poseStack.scale(screenScale, screenScale);
		int darkness = UiConfigValues.menuBackgroundDarknessPercent(cfg, 60);
		// Darkness percent becomes an alpha byte: 60 gives round(0.6 × 255) = 153, so the fill
		// colour is 0x99000000.
		int alpha = (int) Math.round((darkness / 100.0) * 255.0);
		// The full-screen dim is skipped when this screen is drawn as a hosted popup.
		if (!ScreenPopupHost.isRenderingHostedPopup()) {
			guiGraphics.fill(0, 0, width, height, alpha << 24);
		}

		// The frame extends 8 beyond the panel on every side.
		int x0 = panelX - 8;
		int x1 = panelX + panelW + 8;
		int y0 = panelY - 8;
		int y1 = panelY + panelH + 8;
		guiGraphics.fill(x0, y0, x1, y1, (ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : 0xE80B0D10));
		GuiCompat.renderOutline(guiGraphics, x0, y0, x1 - x0, y1 - y0, 0x80606A75);
		guiGraphics.fill(x0, y0, x1, panelY + HEADER_H, (ScreenPopupHost.isRenderingHostedPopup() ? 0xF0202020 : 0x80202020));

		guiGraphics.drawCenteredString(font, title, panelX + (panelW / 2), panelY + 2, 0xFFEAEAEA);

		renderSection(guiGraphics, optionsX, optionsY, optionsW, optionsH, "Import Options");
		for (RowLabel row : rowLabels) {
			if (row != null && row.text() != null) {
				guiGraphics.drawString(font, Component.literal(row.text()), row.x(), row.y(), 0xFFEAEAEA, false);
			}
		}

		guiGraphics.fill(listX, listY, listX + listW, listY + listH, 0x48101010);
		GuiCompat.renderOutline(guiGraphics, listX, listY, listW, listH, 0x664F5964);
		guiGraphics.fill(listX, listY, listX + listW, listY + LIST_HEADER_H, 0x5012161C);
		guiGraphics.hLine(listX + LIST_CONTENT_PAD_X, listX + listW - LIST_CONTENT_PAD_X, listY + LIST_HEADER_H, 0x804C9AFF);
		String listTitle = importSource == ImportSource.OTHER_WORLDS ? "Select a Xaero world folder" : "Current world folder";
		guiGraphics.drawString(font, Component.literal(listTitle), listX + LIST_CONTENT_PAD_X, listY + 6, 0xFFBFC7D0, false);
		if (importSource == ImportSource.OTHER_WORLDS) {
			renderProfiles(guiGraphics, mouseX, mouseY);
		} else {
			renderCurrentWorldInfo(guiGraphics);
		}

		// The status text takes priority; the validation hint is shown only when no status is set,
		// on the same line statusY uses in the footer layout.
		if (status != null && !status.isBlank()) {
			guiGraphics.drawString(font, Component.literal(status), panelX + PAD + 2, panelY + panelH - PAD - 20 - GAP - 14, 0xFF8FA0B3, false);
		} else {
			String invalid = importValidationMessage();
			if (invalid != null) {
				guiGraphics.drawString(font, Component.literal(invalid), panelX + PAD + 2, panelY + panelH - PAD - 20 - GAP - 14, 0xFFE0B36A, false);
			}
		}

		// Widgets draw first, then any open dropdown menu over them, then the tooltip on top;
		// popMatrix must pair with the pushMatrix above.
		super.render(guiGraphics, mouseX, mouseY, delta);
		UiDropdown.renderGlobalMenu(guiGraphics, mouseX, mouseY);
		renderTooltipIfNeeded(guiGraphics, mouseX, mouseY);
		poseStack.popMatrix();
	}

	/**
	 * Draws a box with a title and a divider 20 below its top edge.
	 */
	private void renderSection(GuiGraphics g, int x, int y, int w, int h, String title) {
		g.fill(x, y, x + w, y + h, 0x48101010);
		GuiCompat.renderOutline(g, x, y, w, h, 0x664F5964);
		g.drawString(font, Component.literal(title), x + 8, y + 6, 0xFF4C9AFF, false);
		g.hLine(x + 8, x + w - 8, y + 20, 0x554F5964);
	}

	/**
	 * Checks run in order and the first failure is returned, null meaning the import can run; the
	 * result gates the import button, startImport and the hint in render.
	 */
	private String importValidationMessage() {
		if (scanning) {
			return "Scanning Xaero folders...";
		}
		if (scan == null) {
			return "Scan for Xaero waypoint folders first.";
		}
		if (importSource == ImportSource.CURRENT_WORLD) {
			if (XaeroWaypointImporter.resolveCurrentSessionProfile(scan) == null) {
				return "No Xaero folder matched this world. Pick 'other worlds' or rescan.";
			}
		} else {
			if (profiles == null || profiles.isEmpty()) {
				return "No Xaero world folders found.";
			}
			if (selectedProfileIndex < 0 || selectedProfileIndex >= profiles.size()) {
				return "Select a world folder to import waypoints from.";
			}
		}
		LabelPreset preset = LabelPresetStore.findById(selectedLabelPresetId);
		if (preset == null) {
			return "Select a label preset.";
		}
		if (XaeroWaypointImporter.presetHasVisibleIcon(preset)) {
			if (iconMode == XaeroWaypointImporter.IconMode.CUSTOM && (customIconFile == null || customIconFile.isBlank())) {
				return "Choose a custom image before importing.";
			}
			if (iconMode == XaeroWaypointImporter.IconMode.BLOCK
				&& blockIconMode == XaeroWaypointImporter.BlockIconMode.SET_BLOCK_FOR_ALL
				&& (fixedBlockIconId == null || fixedBlockIconId.isBlank())) {
				return "Choose a block icon before importing.";
			}
		}
		return null;
	}

	private void renderTooltipIfNeeded(GuiGraphics g, int mouseX, int mouseY) {
		if (addBlockTipW <= 0) {
			return;
		}
		// Edges count as inside, so the hot area is ROW_H + 1 rows of pixels tall.
		if (mouseX < addBlockTipX || mouseX > addBlockTipX + addBlockTipW || mouseY < addBlockTipY || mouseY > addBlockTipY + addBlockTipH) {
			return;
		}
		String text = "Shows a block marker at the waypoint position while keeping the imported label visible.";
		List<String> lines = wrapTooltip(text, 310);
		// Width is the widest wrapped line plus 12, at least 12; height is 8 plus lineHeight + 2
		// per line.
		int tw = 12;
		for (String line : lines) {
			tw = Math.max(tw, font.width(line) + 12);
		}
		int th = 8 + (lines.size() * (font.lineHeight + 2));
		// The box is kept 8 from the right and bottom edges and at least 8 from the left.
		int tx = Math.min(width - tw - 8, Math.max(8, mouseX + 10));
		int ty = Math.min(height - th - 8, mouseY + 12);
		g.fill(tx, ty, tx + tw, ty + th, 0xF0120B1D);
		GuiCompat.renderOutline(g, tx, ty, tw, th, 0x804C9AFF);
		int lineY = ty + 5;
		for (String line : lines) {
			g.drawString(font, Component.literal(line), tx + 6, lineY, 0xFFEAEAEA, false);
			lineY += font.lineHeight + 2;
		}
	}

	/**
	 * Greedy wrap: takes the longest prefix that fits and breaks at its last space; with no usable
	 * space it cuts at the prefix length, at least 1 character, so the loop always advances. Empty
	 * text yields one empty line.
	 */
	private List<String> wrapTooltip(String text, int maxWidth) {
		ArrayList<String> lines = new ArrayList<>();
		String remaining = text != null ? text.trim() : "";
		while (!remaining.isEmpty()) {
			if (font.width(remaining) <= maxWidth) {
				lines.add(remaining);
				break;
			}
			String slice = font.plainSubstrByWidth(remaining, maxWidth);
			int breakAt = slice.lastIndexOf(' ');
			if (breakAt <= 0) {
				breakAt = Math.max(1, slice.length());
			}
			lines.add(remaining.substring(0, breakAt).trim());
			remaining = remaining.substring(Math.min(remaining.length(), breakAt)).trim();
		}
		if (lines.isEmpty()) {
			lines.add("");
		}
		return lines;
	}

	private void renderCurrentWorldInfo(GuiGraphics g) {
		int x = listX + LIST_CONTENT_PAD_X;
		int y = listY + LIST_HEADER_H + LIST_CONTENT_PAD_Y;
		if (scan == null) {
			g.drawString(font, Component.literal("Scan not ready."), x, y, 0xFF8FA0B3, false);
			return;
		}
		// Resolved again on every frame from the current scan.
		var p = XaeroWaypointImporter.resolveCurrentSessionProfile(scan);
		if (p == null) {
			g.drawString(font, Component.literal("No matching Xaero folder found for this session."), x, y, 0xFFDD6B6B, false);
			y += 14;
			g.drawString(font, Component.literal("Switch Source to other worlds, then select a folder from the list."), x, y, 0xFF8FA0B3, false);
			return;
		}
		g.drawString(font, Component.literal("Source: " + p.displayName()), x, y, 0xFF8FA0B3, false);
		y += 14;
		var ps = scan.scansByProfile().get(p);
		if (ps != null) {
			int o = ps.byDimension().get(WaypointStorage.DimensionKey.OVERWORLD).size();
			int n = ps.byDimension().get(WaypointStorage.DimensionKey.NETHER).size();
			int en = ps.byDimension().get(WaypointStorage.DimensionKey.END).size();
			g.drawString(font, Component.literal(String.format(Locale.ROOT, "Waypoints: %d (Overworld %d, Nether %d, End %d)", ps.total(), o, n, en)), x, y, 0xFF8FA0B3, false);
		}
	}

	private void renderProfiles(GuiGraphics g, int mouseX, int mouseY) {
		if (profiles == null || profiles.isEmpty()) {
			g.drawString(font, Component.literal("No Xaero world folders found. Use Rescan after joining/loading a world."), listX + LIST_CONTENT_PAD_X, listY + LIST_HEADER_H + LIST_CONTENT_PAD_Y, 0xFF8FA0B3, false);
			return;
		}

		// maxScroll is content height minus visible height; 12 profiles give 216, and with listH
		// 120 the visible part is 120 − 28 = 92, so maxScroll is 124.
		int totalH = profiles.size() * LIST_ROW_H;
		int maxScroll = Math.max(0, totalH - (listH - (LIST_HEADER_H + 6)));
		listScroll = Mth.clamp(listScroll, 0, maxScroll);

		// The scissor clips rows that are only partly visible at the list edges.
		g.enableScissor(sc(listX), sc(listY + LIST_HEADER_H), sc(listX + listW), sc(listY + listH));

		int y = listY + LIST_HEADER_H + LIST_CONTENT_PAD_Y - listScroll;
		for (int i = 0; i < profiles.size(); i++) {
			XaeroWaypointImporter.Profile p = profiles.get(i);
			int y0 = y + (i * LIST_ROW_H);
			// Rows lying completely outside the list are skipped instead of drawn under the
			// scissor.
			if (y0 + LIST_ROW_H < listY + LIST_HEADER_H || y0 > listY + listH) {
				continue;
			}

			boolean hovered = mouseX >= listX && mouseX <= listX + listW && mouseY >= y0 && mouseY <= y0 + LIST_ROW_H;
			boolean selected = i == selectedProfileIndex;
			if (hovered) {
				g.fill(listX, y0, listX + listW, y0 + LIST_ROW_H, 0x1FFFFFFF);
			}
			// The selection fill is drawn after the hover fill, so a hovered selected row gets
			// both tints.
			if (selected) {
				g.fill(listX, y0, listX + listW, y0 + LIST_ROW_H, 0x28335468);
			}

			String label = (p != null ? p.displayName() : "");
			g.drawString(font, Component.literal(label), listX + LIST_CONTENT_PAD_X, y0 + 5, 0xFFEAEAEA, false);
			if (scan != null) {
				var ps = scan.scansByProfile().get(p);
				if (ps != null) {
					int o = ps.byDimension().get(WaypointStorage.DimensionKey.OVERWORLD).size();
					int n = ps.byDimension().get(WaypointStorage.DimensionKey.NETHER).size();
					int en = ps.byDimension().get(WaypointStorage.DimensionKey.END).size();
					String counts = String.format(Locale.ROOT, "%d wp  Overworld %d, Nether %d, End %d", ps.total(), o, n, en);
					int w = font.width(counts);
					g.drawString(font, Component.literal(counts), listX + listW - LIST_CONTENT_PAD_X - w, y0 + 5, 0xFF8FA0B3, false);
				}
			}
		}

		g.disableScissor();
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (event == null) {
			return false;
		}
		// The event is rebuilt in virtual coordinates, and that scaled event is also what super
		// sees, so widgets hit-test in the same space.
		MouseButtonEvent e = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
		// An open dropdown menu gets the click first, even where it overlaps the list.
		if (UiDropdown.handleGlobalClick(e)) return true;
		double mx = e.x();
		double my = e.y();
		if (importSource == ImportSource.OTHER_WORLDS
			&& mx >= listX && mx <= listX + listW
			&& my >= listY + LIST_HEADER_H && my <= listY + listH) {
			// Row = (my − (listY + 28) + scroll) / 18; a click at listY + 50 with no scroll gives
			// 22 / 18 → row 1. The int cast truncates toward zero, so a click in the padding above
			// the first row also gives 0.
			int idx = (int) ((my - (listY + LIST_HEADER_H + LIST_CONTENT_PAD_Y) + listScroll) / LIST_ROW_H);
			if (idx >= 0 && idx < profiles.size()) {
				selectedProfileIndex = idx;
				normalizeSelection();
				return true;
			}
		}
		return super.mouseClicked(e, doubleClick);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double deltaY) {
		if (UiDropdown.handleGlobalScroll(mouseX / screenScale, mouseY / screenScale, deltaY)) return true;
		double mx = mouseX / screenScale;
		double my = mouseY / screenScale;
		if (importSource == ImportSource.OTHER_WORLDS
			&& mx >= listX && mx <= listX + listW
			&& my >= listY + LIST_HEADER_H && my <= listY + listH) {
			// 12 pixels per scroll unit, with positive deltaY moving up; the upper bound here is
			// loose, and renderProfiles clamps to the real maximum.
			listScroll = (int) Mth.clamp(listScroll - (deltaY * 12.0), 0, 1_000_000_000);
			return true;
		}
		return super.mouseScrolled(mx, my, scrollX, deltaY);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// While a dropdown menu is open, this key closes the menu instead of reaching the screen.
		if (event != null && event.key() == 41 && UiDropdown.isAnyMenuOpen()) {
			UiDropdown.closeAnyMenu();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void onClose() {
		// Every close request goes through closeScreen, so it returns to the parent through the
		// popup host.
		closeScreen();
	}

	private void closeScreen() {
		Minecraft mc = Minecraft.getInstance();
		if (mc != null) {
			ScreenPopupHost.closeTo(parent);
		}
	}
}
