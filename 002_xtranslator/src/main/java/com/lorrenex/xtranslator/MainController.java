/*
 * Drives the main editing window: a segment tree for one transaction, a CSV tree derived from it,
 * and a translation history table. The segment tree comes from a parsed EDI file, from a stored
 * standard release and transaction set, or from a saved MappingEntry. Ticking element or
 * subelement rows adds or removes MappedOutputItem entries in outputItems. rebuildCsvLineTree then
 * turns the order of the top-level rows plus outputItems into csvLines and the right-hand tree,
 * and fieldToOutput links each first-occurrence field back to its item. buildMappingEntry
 * snapshots the tree, outputItems, csvLines, transaction identifiers and separators for
 * MappingService, loadMappingIntoTree reverses it, and mappingModified tracks edits in between.
 * setUserSettings is expected before the Options or License dialogs open, and setupCloseHandler
 * before the window can be closed with unsaved edits.
 */
package com.lorrenex.xtranslator;
import com.lorrenex.xtranslator.config.LicenseService;
import com.lorrenex.xtranslator.config.OptionsConfig;
import com.lorrenex.xtranslator.config.UserSettings;
import com.lorrenex.xtranslator.db.DatabaseManager;
import com.lorrenex.xtranslator.db.EdiStructureLoader;
import com.lorrenex.xtranslator.ediparser.EDIParser;
import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappedElement;
import com.lorrenex.xtranslator.model.MappedOutputItem;
import com.lorrenex.xtranslator.model.MappedSegment;
import com.lorrenex.xtranslator.model.MappedSubelement;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.MappingRule;
import com.lorrenex.xtranslator.model.Segment;
import com.lorrenex.xtranslator.model.SegmentTreeItem;
import com.lorrenex.xtranslator.model.TranslationHistoryItem;
import com.lorrenex.xtranslator.model.ValidationErrorItem;
import com.lorrenex.xtranslator.translation.CsvInputService;
import com.lorrenex.xtranslator.translation.CsvOutputService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTreeTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import lombok.extern.slf4j.Slf4j;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Controller for the main window of xTranslator.
 *
 * <p>Manages the EDI transaction segment tree (via {@link EdiStructureLoader}),
 * the mapped output items and the translation history table.</p>
 *
 * Controller for the main window. Batch translation runs on a daemon worker thread, and results
 * and UI changes are passed back with Platform.runLater.
 *
 * Controller for the main window. It keeps the segment tree on the left and the CSV lines tree on
 * the right in step with outputItems, and tracks whether the loaded mapping has unsaved changes.
 *
 * mappingModified is set by every edit that changes the mapping. It drives the save buttons and
 * the close prompt.
 */
@Slf4j
public class MainController {

    // ========== UI ===========
    @FXML private ComboBox<String> mappingsCombo;

    @FXML private Button browseButton;
    @FXML private Button deleteButton;

    @FXML private Button separatorsButton;

    @FXML private ToggleButton toggle997Button;
    @FXML private ToggleButton toggle999Button;

    @FXML private Button toggleUniqueButton;

    @FXML private Button exportButton;
    @FXML private Button saveButton;
    @FXML private FontIcon saveIcon;
    @FXML private Button renameButton;
    @FXML private Button clearHistoryButton;
    @FXML private Label versionLabel;

    // Menu bar items
    @FXML private MenuItem menuFileNew;
    @FXML private MenuItem menuFileSave;
    @FXML private MenuItem menuFileSaveAs;
    @FXML private MenuItem menuTranslate;
    @FXML private MenuItem menuRetranslate;
    @FXML private MenuItem menuBrowse;
    @FXML private MenuItem menuExportCsv;
    @FXML private MenuItem menuExportPdf;
    @FXML private MenuItem menuRevalidate;
    @FXML private MenuItem menuImportSettings;
    @FXML private MenuItem menuExportSettings;
    @FXML private MenuItem menuExit;
    @FXML private MenuItem menuExportMapping;
    @FXML private MenuItem menuImportMappings;
    @FXML private MenuItem menuRules;
    @FXML private MenuItem onShowAcknowledgements;
    @FXML private MenuItem onShowDisableRules;
    @FXML private MenuItem onShowCustomRules;

    @FXML private Label statusLabel;
    @FXML private Label errorCountLabel;
    @FXML private Label skippedCountLabel;
    @FXML private Label customErrorsCountLabel;

    /**
     * Set to -1 (indeterminate) while a parse, a standard load or a batch runs, and back to 0 when
     * that task ends, so it only shows that something is in progress, never a percentage.
     */
    @FXML private ProgressBar progressBar;

    /**
     * Its hidden root holds one row per top-level segment; element rows sit under a segment row
     * and subelement rows under an element row, and most helpers below assume exactly that shape
     * when they climb or walk the tree.
     */
    @FXML private TreeTableView<SegmentTreeItem> segmentTree;

    @FXML private Button addSegmentButton;
    @FXML private Button editSegmentButton;
    @FXML private Button deleteSegmentButton;

    /**
     * Kept as fields, unlike most of the tree menu items, because updateSegmentButtons enables and
     * disables them for the current selection each time it runs.
     */
    private MenuItem treeDeleteSegmentItem;
    private MenuItem treePropertiesItem;

    @FXML private TreeTableColumn<SegmentTreeItem, Boolean> treeCheckCol;
    @FXML private TreeTableColumn<SegmentTreeItem, String> treeLoopCol;
    @FXML private TreeTableColumn<SegmentTreeItem, String> treeIdCol;
    @FXML private TreeTableColumn<SegmentTreeItem, String> treeNameCol;

    @FXML private TreeTableColumn<SegmentTreeItem, String> treeRepeatCol;
    /**
     * Typed as Object because line rows hold CsvLine values and the field rows under them hold
     * CsvField values; every cell factory and handler tests the row value with instanceof before
     * using it.
     */
    @FXML private TreeTableView<Object> csvLineTable;
    @FXML private Button viewModeButton;
    @FXML private Button editCsvButton;
    @FXML private FontIcon viewModeIcon;
    /**
     * True means EDI to CSV (Output) mode. It is saved as the mapping's viewMode, restored by
     * loadMappingIntoTree and flipped by onToggleViewMode. Batch export to CSV only proceeds for
     * entries whose viewMode is true, while CSV inputs only use entries where it is false.
     */
    private boolean isOutputMode = true;
    @FXML private TableView<TranslationHistoryItem> translationHistoryTable;

    /**
     * Starts hidden; showLimitWarning sets its text and makes it visible and managed once a
     * truncated CSV is detected.
     */
    @FXML private Label limitWarningLabel;

    // ========== Data ===========
    /** Format validation errors from the last parse. */
    private final ObservableList<ValidationErrorItem> allErrors =
            FXCollections.observableArrayList();
    /** Items selected for output. */
    private final ObservableList<MappedOutputItem> outputItems =
            FXCollections.observableArrayList();
    /** CSV line definitions. */
    private final ObservableList<CsvLine> csvLines =
            FXCollections.observableArrayList();
    /**
     * Held as fields so onCsvSelectionChanged can enable each one for the selected CSV row, and so
     * their handlers can be wired once in setupOutputTable.
     */
    private MenuItem moveUpItem;
    private MenuItem moveDownItem;
    private MenuItem deleteItem;
    private MenuItem saveAllContextItem;
    private MenuItem showMappingCsvItem;
    private MenuItem editCsvNameItem;

    // Segment Tree panel context menu items
    private MenuItem treeMoveUpItem;
    /**
     * updateSegmentButtons leaves these on only for a top-level segment row that has a neighbour
     * in that direction.
     */
    private MenuItem treeMoveDownItem;
    /**
     * Enabled by updateSegmentButtons only when the selected element or subelement row has an
     * output item with the same recomputed id.
     */
    private MenuItem treeShowMappingItem;

    // Translation History table items
    private MenuItem histTranslateItem;
    private MenuItem histRulesItem;
    private MenuItem histOptionsItem;
    // Translation history context-menu item (kept for enable/disable updates)
    private MenuItem histWarningsItem;
    private MenuItem histClearItem;
    // Translation history – in-memory list (most recent first)
    private final ObservableList<TranslationHistoryItem> historyItems =
            FXCollections.observableArrayList();

    // ========== State ===========
    /**
     * Name of the mapping currently open in the editor; {@code null} when no mapping is active.
     */
    private String currentMappingName = null;
    /**
     * True once any mutation (add / modify / delete segment) has been applied
     * since the mapping was last loaded or saved.
     */
    private boolean mappingModified = false;
    /** Input file the mapping was built from; null = none. */
    private File lastFile = null;

    /** The full EDI tree from the last translation run; used for auto-CSV export. */
    private TreeItem<SegmentTreeItem> parsedEdiTreeRoot = null;
    /** Raw segments from the last translation run. */
    private List<String> parsedRawSegments = new ArrayList<>();
    /**
     * Segment terminator of the last parsed file, including any bytes that followed it, such as a
     * line break, so segments ending with a tilde plus CR LF give a three-character separator.
     * Standard loads reset it to a tilde; loadMappingIntoTree and the separators dialog replace
     * it; buildMappingEntry saves it with the mapping.
     */
    private String parsedSegSep = "~";
    /**
     * Element separator from the same sources; writeCsv passes it to the CSV writer together with
     * parsedRawSegments, which were joined with the file's own element separator.
     */
    private char parsedElemSep = '*';
    /** Sub-element separator currently in effect. Default ':'. */
    private char parsedSubElemSep = ':';
    /**
     * Absolute path of the EDI file parsed by runTask; it is empty after standard loads, after
     * deletion and after the combo is cleared. It is saved in the entry and appended to the status
     * text when a mapping loads.
     */
    private String sourceMappingFile = "";  // EDI file name the mapping is based on

    /** Release of the currently loaded transaction structure; null when not loaded. */
    private String currentTsRelease;
    /** TS number of the currently loaded transaction structure; null when not loaded. */
    private String currentTsNum;

    /** Sender ID; null for standard loads. */
    private String currentSenderId;
    /** Receiver ID; null for standard loads. */
    private String currentReceiverId;

    /** Shared user settings. */
    private UserSettings userSettings;
    /**
     * Row cap for CSV output without a Pro license. A write that returns exactly 500 rows from
     * more than 500 raw segments is treated as truncated and brings up the limit warning.
     */
    public static final int BASIC_CSV_ROW_LIMIT = 500;
    /**
     * Set by Map All and Unmap All while they tick or untick every segment: each row change still
     * updates outputItems through onTreeCheckboxChanged, but the CSV tree is rebuilt once after
     * the loop instead of once for every element and subelement row.
     */
    private boolean suppressCsvTreeRebuild = false;
    /**
     * Applied by updateSaveVisibility when saving is possible; the inactive style keeps the same
     * font size and padding, so the button does not change width when it toggles.
     */
    private static final String SAVE_BUTTON_ACTIVE_STYLE =
            "-fx-font-size: 12px; -fx-padding: 4 12 4 12; -fx-font-weight: bold; "
                    + "-fx-background-color: #4a90d9; -fx-text-fill: white;";
    private static final String SAVE_BUTTON_INACTIVE_STYLE =
            "-fx-font-size: 12px; -fx-padding: 4 12 4 12;";

    /**
     * Map from the first occurrence of each CsvField to its originating MappedOutputItem,
     * filled by rebuildCsvLineTree.
     */
    private final Map<CsvField, MappedOutputItem> fieldToOutput = new IdentityHashMap<>();

    /** Names given to CSV lines (Edit Name), by the line's id; rebuildCsvLineTree keeps them. */
    private final Map<String, String> csvLineNames = new LinkedHashMap<>();

    /**
     * Must be called before Options or License opens; without it those dialogs still show, but get
     * no settings and a warning is logged each time.
     */
    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * A null stage is ignored. The close handler only interrupts closing when mappingModified is
     * true; otherwise the window closes as usual.
     */
    public void setupCloseHandler(Stage mainStage) {
        if (mainStage == null) {
            return;
        }

        // Intercept window close button (X)
        mainStage.setOnCloseRequest(event -> onMainStageCloseRequest(mainStage, event));
    }

    @FXML
    public void initialize() {
        // FXMLLoader calls initialize after it has injected the @FXML fields, so every control
        // used below is already set; the order of the setup calls matters because later ones read
        // menu items that earlier ones create.
        setupSegmentTree();
        setupErrorTable();
        setupFilter();
        // loadMappingsCombo fills the combo before setupMappingsCombo attaches the action handler
        // and value listener, so this first fill cannot load a mapping into the tree.
        loadMappingsCombo();
        setupMappingsCombo();
        updateMappingButtons();
        // setupOutputTable must run before updateSegmentButtons: besides the CSV table it creates
        // the segment-tree context menu items, such as Delete Segment, Edit Name and Move Up, that
        // updateSegmentButtons enables and disables.
        setupOutputTable();
        updateSegmentButtons();
        setupTranslationHistoryTable();

        // Shortcut stands for Ctrl on Windows and Linux and for Cmd on macOS, so one accelerator
        // string serves every platform.
        menuExit.setAccelerator(KeyCombination.keyCombination("Shortcut+Q"));
        menuFileNew.setAccelerator(KeyCombination.keyCombination("Shortcut+N"));
        menuFileSave.setAccelerator(KeyCombination.keyCombination("Shortcut+S"));
        menuFileSaveAs.setAccelerator(KeyCombination.keyCombination("Shortcut+Shift+S"));
        menuTranslate.setAccelerator(KeyCombination.keyCombination("Shortcut+T"));
        menuRules.setAccelerator(KeyCombination.keyCombination("Shortcut+R"));

        // Hidden and unmanaged, so these labels take no room in the status bar layout until
        // something shows them.
        skippedCountLabel.setVisible(false);
        skippedCountLabel.setManaged(false);
        customErrorsCountLabel.setVisible(false);
        customErrorsCountLabel.setManaged(false);

        // The expiry notice is written to statusLabel directly, while updateInitialStatus goes
        // through setStatus and Platform.runLater.
        checkLicenseExpirySoon();
        updateInitialStatus();
    }

    // ========== Table Setup ===========

    private void setupSegmentTree() {
        // The root is a blank SEGMENT placeholder that stays hidden. Its value must not be null,
        // because findParentInTree and findSegmentParentInTree stop at a root whose value is null.
        TreeItem<SegmentTreeItem> root = new TreeItem<>(new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
        root.setExpanded(true);
        segmentTree.setRoot(root);
        segmentTree.setShowRoot(false);
        // Editing is enabled on the table so the Name and Repeat columns can open their custom
        // editors.
        segmentTree.setEditable(true);

        // createSegmentRow shades loop-start segment rows.
        segmentTree.setRowFactory(tv -> createSegmentRow(tv));

        // Checkbox column
        treeCheckCol.setCellValueFactory(param -> segmentSelectedValue(param));
        // CheckBoxTreeTableCell binds its box to the BooleanProperty that segmentSelectedValue
        // returns, so a click writes straight into SegmentTreeItem.selectedProperty and fires the
        // listeners added by collectCheckboxListeners.
        treeCheckCol.setCellFactory(col -> createSegmentSelectedCell(col));

        // Loop column
        treeLoopCol.setCellValueFactory(param -> segmentLoopValue(param));
        // The value is only the row's id; SegmentLoopCell ignores the text and draws an icon for
        // loop-start segments instead.
        treeLoopCol.setCellFactory(col -> createSegmentLoopCell(col));

        // ID column
        treeIdCol.setCellValueFactory(param -> segmentIdValue(param));

        // Name column
        treeNameCol.setCellValueFactory(param -> segmentNameValue(param));
        treeNameCol.setEditable(true);
        treeNameCol.setCellFactory(col -> createSegmentNameCell(col));
        // Setting a commit handler replaces the column's default one, so the name is written by
        // onSegmentNameEdit, which keeps the old name when the input is blank.
        treeNameCol.setOnEditCommit(event -> onSegmentNameEdit(event));

        // Rep column
        treeRepeatCol.setCellValueFactory(param -> segmentRepeatValue(param));
        // No commit handler is set here, so the column's default handler writes the committed text
        // into repeatProperty; SegmentRepeatCell then parses and clamps it.
        treeRepeatCol.setCellFactory(col -> createSegmentRepeatCell(col));
        treeRepeatCol.setEditable(true);
    }

    private void setupErrorTable() { }

    /**
     * Builds the CSV tree, its columns and its context menu, and also wires the segment tree's
     * context menu and its Add, Edit and Delete buttons, so it has to run before anything that
     * touches those menu items.
     */
    private void setupOutputTable() {
        csvLineTable.setShowRoot(false);
        csvLineTable.setEditable(true);
        TreeItem<Object> root = new TreeItem<>();
        root.setExpanded(true);
        csvLineTable.setRoot(root);
        Label emptyPlaceholder = new Label("Right click to get context popup menu");
        emptyPlaceholder.setStyle("-fx-text-fill: #888;");
        csvLineTable.setPlaceholder(emptyPlaceholder);


        // Columns are taken by position from the FXML, which must list Line name, Field name, EDI
        // id and Function in that order; the casts are unchecked and a different order would bind
        // the wrong value factories.
        TreeTableColumn<Object, String> colLineName = (TreeTableColumn<Object, String>) csvLineTable.getColumns().get(0);
        TreeTableColumn<Object, String> colFieldName = (TreeTableColumn<Object, String>) csvLineTable.getColumns().get(1);
        TreeTableColumn<Object, String> colEdiId = (TreeTableColumn<Object, String>) csvLineTable.getColumns().get(2);
        TreeTableColumn<Object, String> colFunction = (TreeTableColumn<Object, String>) csvLineTable.getColumns().get(3);

        // Read-only column: field rows show the EDI id, line rows show nothing.
        colEdiId.setCellValueFactory(param -> ediIdValue(param));

        colLineName.setCellValueFactory(param -> csvLineNameValue(param));
        colLineName.setEditable(true);
        colLineName.setCellFactory(col -> createCsvLineNameCell(col));
        // onOutputLineNameEdit records the new name in csvLineNames, so it survives the next
        // rebuildCsvLineTree, which recreates every line.
        colLineName.setOnEditCommit(event -> onOutputLineNameEdit(event));

        colFieldName.setCellValueFactory(param -> csvFieldNameValue(param));
        colFieldName.setEditable(true);
        colFieldName.setCellFactory(col -> createCsvFieldNameCell(col));
        // onOutputFieldNameEdit writes the new name both to the field and to its output item,
        // because rebuildCsvLineTree recreates fields from the output items.
        colFieldName.setOnEditCommit(event -> onOutputFieldNameEdit(event));

        colFunction.setCellValueFactory(param -> csvFunctionValue(param));
        // CsvFunctionCell edits with a combo of fixed function names; csvFunctionValue shows a
        // blank or None value as an empty cell.
        colFunction.setCellFactory(col -> createCsvFunctionCell(col));

        colFunction.setEditable(true);
        // onCsvFunctionEdited copies the choice to the output item so the field rebuilt later
        // keeps it.
        colFunction.setOnEditCommit(event -> onCsvFunctionEdited(event));

        // Create context menu for CSV table
        ContextMenu contextMenu = new ContextMenu();
        moveUpItem = new MenuItem("Move Up");
        moveDownItem = new MenuItem("Move Down");
        deleteItem = new MenuItem("Delete");

        // All three start disabled; onCsvSelectionChanged enables them once a field row is
        // selected, taking the field's position in its line into account.
        moveUpItem.setDisable(true);
        moveDownItem.setDisable(true);
        deleteItem.setDisable(true);

        moveUpItem.setOnAction(event -> onCsvMoveUpAction(event));
        moveDownItem.setOnAction(event -> onCsvMoveDownAction(event));
        deleteItem.setOnAction(event -> onCsvRemoveMappingAction(event));

        showMappingCsvItem = new MenuItem("Show Mapping");
        showMappingCsvItem.setDisable(true);
        showMappingCsvItem.setOnAction(event -> onCsvShowMappingAction(event));
        contextMenu.getItems().addAll(showMappingCsvItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // Save All delegates to onFileSave, so it saves the whole mapping, not only the field
        // names, and opens Save As for an unnamed mapping.
        saveAllContextItem = new MenuItem("Save All");

        saveAllContextItem.setOnAction(event -> onSaveCsvFieldNamesAction(event));
        contextMenu.getItems().addAll(saveAllContextItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // Re-evaluated each time the menu opens, because mappingModified may have changed since
        // the last selection event.
        contextMenu.setOnShowing(event -> onSaveMenuShowing(event));

        contextMenu.getItems().addAll(moveUpItem, moveDownItem);
        contextMenu.getItems().add(new SeparatorMenuItem());
        contextMenu.getItems().addAll(deleteItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        editCsvNameItem = new MenuItem("Edit Name");
        editCsvNameItem.setDisable(true);
        editCsvNameItem.setOnAction(event -> onCsvEditNameFromMenu(event));
        contextMenu.getItems().addAll(editCsvNameItem);

        // The toolbar button and the Edit Name menu item both call onCsvEditName, which starts
        // inline editing of the selected line or field name.
        editCsvButton.setOnAction(event -> onCsvEditNameAction(event));

        csvLineTable.setContextMenu(contextMenu);

        // Enablement is refreshed on every selection change, including the loss of selection
        // caused by rebuildCsvLineTree, which recreates all tree items.
        csvLineTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> onCsvSelectionChanged(obs, oldVal, newVal));

        // Both columns are passed so a double-click can tell whether it landed on an editable
        // Field name or Function cell.
        csvLineTable.addEventHandler(MouseEvent.MOUSE_CLICKED,
                e -> onCsvTableMouseClicked(colFieldName, colFunction, e));

        // Tree context menu
        ContextMenu treeContextMenu = new ContextMenu();
        treeDeleteSegmentItem = new MenuItem("Delete Segment");
        // Labelled Edit Name: it starts inline editing of the Name column for any row type,
        // segment, element or subelement.
        treePropertiesItem = new MenuItem("Edit Name");
        MenuItem treeFoldItem   = new MenuItem("Fold Segments");
        MenuItem treeUnfoldItem = new MenuItem("Unfold Segments");
        treeDeleteSegmentItem.setOnAction(event -> onDeleteSegmentAction(event));
        treeFoldItem.setOnAction(event -> foldAllAction(event));
        treeUnfoldItem.setOnAction(event -> unfoldAllAction(event));
        treePropertiesItem.setOnAction(event -> onStartNameEditFromMenu(event));
        editSegmentButton.setOnAction(event -> onStartNameEditAction(event));
        // The toolbar Add button uses the same flow as the menu, without nesting.
        addSegmentButton.setOnAction(event -> onAddSegment());
        deleteSegmentButton.setOnAction(event -> onDeleteSegmentAction(event));
        MenuItem treeAddNestedItem = new MenuItem("Add Nested Segment");
        treeAddNestedItem.setOnAction(event -> onAddNestedSegment());
        MenuItem treeCloneItem = new MenuItem("Clone Segment");
        treeCloneItem.setOnAction(event -> onTreeClone());

        // Move items
        treeMoveUpItem   = new MenuItem("Move Up");
        treeMoveDownItem = new MenuItem("Move Down");
        // Disabled until updateSegmentButtons finds a top-level segment row selected.
        treeMoveUpItem.setDisable(true);
        treeMoveDownItem.setDisable(true);
        treeMoveUpItem.setOnAction(event -> onTreeMoveUpAction(event));
        treeMoveDownItem.setOnAction(event -> onTreeMoveDownAction(event));

        treeShowMappingItem = new MenuItem("Show Mapping");
        treeShowMappingItem.setDisable(true);
        treeShowMappingItem.setOnAction(event -> onTreeShowMappingAction(event));

        MenuItem treeMapAllItem   = new MenuItem("Map All");
        MenuItem treeUnmapAllItem = new MenuItem("Unmap All");
        treeMapAllItem.setOnAction(event   -> onMapAllAction(event));
        treeUnmapAllItem.setOnAction(event -> onUnmapAllAction(event));

        // Order: Show Mapping | Fold | Unfold | Map All | Unmap All | Edit Name | Add Nested,
        // Clone, Move Up, Move Down, Delete Segment
        treeContextMenu.getItems().addAll(
                treeShowMappingItem,
                new SeparatorMenuItem(),
                treeFoldItem, treeUnfoldItem,
                new SeparatorMenuItem(),
                treeMapAllItem, treeUnmapAllItem,
                new SeparatorMenuItem(),
                treePropertiesItem,
                new SeparatorMenuItem(),
                treeAddNestedItem, treeCloneItem, treeMoveUpItem, treeMoveDownItem, treeDeleteSegmentItem
        );

        // The menu recomputes its enablement when it opens, since the selection may not have
        // changed since the tree was replaced or edited.
        treeContextMenu.setOnShowing(event -> onSegmentMenuShowing(event));

        segmentTree.setContextMenu(treeContextMenu);

        // Toolbar buttons and tree menu items follow every selection change.
        segmentTree.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> onSegmentSelectionChanged(obs, oldVal, newVal));

        // Registered as a filter, so it runs in the capture phase, before the tree's own cell and
        // row handlers see the click. The CSV table uses a handler instead and sees clicks
        // only after the table has processed them.
        segmentTree.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> onSegmentTreeDoubleClick(e));
    }

    /** Fold all expanded segment nodes in the tree (collapse every level under each root child). */
    private void foldAllSegments() {
        // Only the children of the hidden root are folded and the root stays expanded, so every
        // top-level segment row remains visible.
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;
        for (TreeItem<SegmentTreeItem> segment : root.getChildren()) {
            for (TreeItem<SegmentTreeItem> element : segment.getChildren()) {
                // Rows below are collapsed too, so an element opens folded when its segment is
                // expanded again.
                collapseRecursively(element);
            }
            segment.setExpanded(false);
        }
    }

    /** Unfold all nodes in the segment tree. */
    private void unfoldAllSegments() {
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;
        // Starts at the hidden root, so every segment, element and subelement row ends up
        // expanded.
        expandRecursively(root);
    }

    /**
     * Recursion goes as deep as the tree does.
     */
    private static void expandRecursively(TreeItem<SegmentTreeItem> node) {
        node.setExpanded(true);
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            expandRecursively(child);
        }
    }

    /**
     * Children are collapsed before their parent, in post-order.
     */
    private static void collapseRecursively(TreeItem<SegmentTreeItem> node) {
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            collapseRecursively(child);
        }
        node.setExpanded(false);
    }

    /**
     * Removes the top-level segment that holds the selection, plus, when it starts a loop, that
     * loop's segments right after it, and every mapped output item tied to them, after the user
     * confirms the full list.
     */
    private void onDeleteSegment() {
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;
        TreeItem<SegmentTreeItem> selected =
                segmentTree.getSelectionModel().getSelectedItem();
        // Without a selection nothing is removed and the status bar reports it.
        if (selected == null) {
            setStatus("No segment selected to delete.", true);
            return;
        }
        // Walk up to the top-level segment node to operate at the segment scope.
        TreeItem<SegmentTreeItem> segNode = selected;
        // Example: a selected subelement climbs to its element and then to the segment row whose
        // parent is the root; a selected segment row stops at once.
        while (segNode != null && segNode.getParent() != null && segNode.getParent() != root) {
            segNode = segNode.getParent();
        }
        // Guards against a node that is not under the current root, such as a row held over from a
        // replaced tree.
        if (segNode == null || segNode.getParent() != root) {
            setStatus("Could not resolve segment to delete.", true);
            return;
        }
        SegmentTreeItem segItem = segNode.getValue();
        String segId = segItem != null ? segItem.getId() : "";
        // Envelope segments cannot be deleted.
        if (SegmentTreeItem.isEnvelopeSegment(segId)) {
            setStatus("Envelope segment " + segId + " cannot be deleted.", true);
            return;
        }
        // A missing value counts as loop level 0.
        int baseLevel = (segItem != null) ? segItem.getLoopLevel() : 0;

        // Gather the segment node + the segments of the loop it starts that follow it.
        java.util.List<TreeItem<SegmentTreeItem>> segmentNodes = new java.util.ArrayList<>();
        // The selected segment is always first in the list, which the listing below relies on to
        // print it without indent.
        segmentNodes.add(segNode);
        List<TreeItem<SegmentTreeItem>> rootChildren = root.getChildren();
        // Position among the top-level rows; the loop scan below starts right after it.
        int siblingIdx = rootChildren.indexOf(segNode);
        // Loop segments are flat siblings under root, told apart only by loop level and loop start.
        // For levels [1 (selected, loop start), 1, 2, 3, 1 (loop start)], the first four are
        // gathered and the scan stops at the next loop start of level 1 (or any lower level). A
        // segment that starts no loop goes alone.
        for (int i = siblingIdx + 1; segItem != null && segItem.isLoopStart() && i < rootChildren.size(); i++) {
            TreeItem<SegmentTreeItem> next = rootChildren.get(i);
            SegmentTreeItem nextItem = next.getValue();
            // A row without a value also ends the scan.
            if (nextItem == null || nextItem.getLoopLevel() < baseLevel
                    || nextItem.getLoopLevel() == baseLevel && nextItem.isLoopStart()) break;
            segmentNodes.add(next);
        }

        // Compose the list of output items tied to any of these segment nodes.
        // Mapped-item ids start with "<segId>|<qualifier>|", so we match that
        // prefix per node.
        java.util.List<String> detailLines = new java.util.ArrayList<>();
        // The contains check below lists an item only once when several gathered rows produce the
        // same id and qualifier prefix.
        java.util.List<MappedOutputItem> toRemove = new java.util.ArrayList<>();
        for (TreeItem<SegmentTreeItem> node : segmentNodes) {
            SegmentTreeItem item = node.getValue();
            if (item == null) continue;
            // A null qualifier becomes empty so the prefix still matches ids built by
            // buildOutputItemId, which makes the same substitution.
            String qualifier = item.getQualifier() != null ? item.getQualifier() : "";
            String qualSuffix = qualifier.isBlank() ? "" : " (" + qualifier + ")";
            // Takes substring(0, 0) or substring(0, 4) of eight spaces: no indent for the selected
            // segment, four spaces for each loop row gathered after it.
            detailLines.add("        ".substring(0, (node == segNode) ? 0 : 4) +
                    "Segment " + item.getId() + qualSuffix +
                    (item.getName() != null && !item.getName().isBlank()
                    ? " [" + item.getName() + "]" : ""));
            // Walk segment → element → sub-element subtree and indent children
            // per their depth so the user can see what's nested under each row.
            for (TreeItem<SegmentTreeItem> elemNode : node.getChildren()) {
                SegmentTreeItem elemItem = elemNode.getValue();
                if (elemItem == null) continue;
                // Indexes are 0-based positions under the parent row, taken from indexOfChild, so
                // the first element is listed as Element 0.
                detailLines.add("        - Element " + indexOfChild(node, elemItem) +
                        ": " + elemItem.getName() +
                        (elemItem.getQualifier() != null && !elemItem.getQualifier().isBlank()
                                ? " (" + elemItem.getQualifier() + ")" : ""));
                for (TreeItem<SegmentTreeItem> subNode : elemNode.getChildren()) {
                    SegmentTreeItem subItem = subNode.getValue();
                    if (subItem == null) continue;
                    detailLines.add("            - Subelement " +
                            indexOfChild(elemNode, subItem) + ": " + subItem.getName());
                }
            }
            // Example: a segment N1 with qualifier ST gives the prefix "N1|ST|", which matches an
            // item id such as "N1|ST|2|Name" but not one starting "N1|BT|".
            String prefix = item.getId() + "|" + qualifier + "|";
            for (MappedOutputItem out : outputItems) {
                if (out.getId() != null && out.getId().startsWith(prefix) && !toRemove.contains(out)) {
                    toRemove.add(out);
                }
            }
        }
        detailLines.add("Mapped output items (" + toRemove.size() + "):");
        for (MappedOutputItem out : toRemove) {
            // The CSV field name is listed when it is set, otherwise the element name.
            String fieldName = (out.getCsvFieldName() != null && !out.getCsvFieldName().isBlank())
                    ? out.getCsvFieldName()
                    : out.getName();
            detailLines.add("        - " + fieldName + "  (" + out.getDisplayName() + ")");
        }
        StringBuilder sb = new StringBuilder();
        for (String l : detailLines) sb.append(l).append('\n');

        // A Dialog rather than an Alert, so the content can be a scrollable read-only TextArea
        // sized for long listings.
        Dialog<ButtonType> confirm = new Dialog<>();
        confirm.setTitle("Delete Segment");
        confirm.setHeaderText("Delete segment \"" + segId +
                "\" and all nested items listed below? This cannot be undone.");
        confirm.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Show the verbose listing in a scrollable, read-only TextArea.
        javafx.scene.control.TextArea listArea = new javafx.scene.control.TextArea(sb.toString());
        listArea.setEditable(false);
        listArea.setWrapText(false);
        listArea.setPrefSize(600, 340);
        confirm.getDialogPane().setContent(listArea);
        // Owned by the main window, reached through the combo's scene, so it stays in front of it.
        confirm.initOwner(mappingsCombo.getScene().getWindow());

        Optional<ButtonType> response = confirm.showAndWait();
        // Any answer other than OK, including closing the dialog, leaves the tree and outputItems
        // unchanged.
        if (response.isEmpty() || response.get() != ButtonType.OK) return;

        // Output items go first, then the rows; the CSV tree is rebuilt after both so it drops
        // their fields and any line the removed rows opened.
        outputItems.removeAll(toRemove);
        root.getChildren().removeAll(segmentNodes);
        rebuildCsvLineTree();
        mappingModified = true;
        showSaveButtons(true);
        setStatus("Deleted segment " + segId +
                (segmentNodes.size() > 1 ? " and " + (segmentNodes.size() - 1) + " nested segment(s)" : "") +
                (toRemove.isEmpty() ? "" : " and " + toRemove.size() + " mapped item(s)") +
                ".", false);
    }

    /**
     * Moves only top-level rows: for an element or subelement row indexOf gives -1 and nothing
     * happens, just as for the first row at index 0.
     */
    private void onTreeMoveUp() {
        TreeItem<SegmentTreeItem> selected =
                segmentTree.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;
        ObservableList<TreeItem<SegmentTreeItem>> children = root.getChildren();
        int idx = children.indexOf(selected);
        if (idx <= 0) return;
        // Removing the tree item clears its selection, so it is selected again after reinsertion
        // to keep the menus pointing at it.
        children.remove(idx);
        children.add(idx - 1, selected);
        segmentTree.getSelectionModel().select(selected);
        // Rebuilt because lines follow row order: moving a row across a loop start changes which
        // line its fields join.
        rebuildCsvLineTree();
        mappingModified = true;
        // Schedules updateSaveVisibility, which reads mappingModified, so Save becomes available.
        showSaveButtons(false);
    }

    /**
     * Copies a segment row with all its element and subelement rows and inserts the copy just
     * below the original; only SEGMENT rows can be cloned.
     */
    private void onTreeClone() {
        TreeItem<SegmentTreeItem> selected =
                segmentTree.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        SegmentTreeItem orig = selected.getValue();
        if (orig == null || orig.getRowType() != SegmentTreeItem.RowType.SEGMENT) return;
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;

        // Duplicate the segment's properties, including the non-displayed ones.
        SegmentTreeItem clone = new SegmentTreeItem(orig.getRowType(), orig.getId(),
                orig.getName(), orig.getQualifier(), orig.getReq());
        // Loop data and repeat are set on the clone here because copyRow does not copy them.
        clone.setLoopLevel(orig.getLoopLevel());
        clone.setLoopStart(orig.isLoopStart());
        clone.setMandatory(orig.isMandatory());
        clone.setRepeat(orig.getRepeat());
        clone.setFunction(orig.getFunction());
        clone.setFunctionParameters(orig.getFunctionParameters());
        // Example: a row named Name yields "Name - copy"; id and qualifier stay the same as the
        // original's.
        clone.nameProperty().set(orig.getName() + " - copy");

        // The copy gets element and sub-element rows of its own, which take part in mapping.
        TreeItem<SegmentTreeItem> cloneNode = new TreeItem<>(clone);
        for (TreeItem<SegmentTreeItem> child : selected.getChildren()) {
            // copyRow recurses, so composite elements keep their subelement rows; the tick state
            // is not copied.
            cloneNode.getChildren().add(copyRow(child));
        }
        // Without these listeners, ticking a row in the copy would neither change outputItems nor
        // tick its children.
        attachNodeSelectionListeners(cloneNode);

        // Insert clone immediately after selected.
        ObservableList<TreeItem<SegmentTreeItem>> children = root.getChildren();
        int idx = children.indexOf(selected);
        children.remove(idx);
        children.add(idx, selected);
        // The clone goes right after the original, at index idx + 1.
        children.add(idx + 1, cloneNode);
        segmentTree.getSelectionModel().select(cloneNode);

        rebuildCsvLineTree();
        mappingModified = true;
        showSaveButtons(false);
    }

    /**
     * Top-level rows only; the last row, at index size - 1, and rows below the top level, at index
     * -1, stay where they are.
     */
    private void onTreeMoveDown() {
        TreeItem<SegmentTreeItem> selected =
                segmentTree.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;
        ObservableList<TreeItem<SegmentTreeItem>> children = root.getChildren();
        int idx = children.indexOf(selected);
        if (idx < 0 || idx >= children.size() - 1) return;
        children.remove(idx);
        children.add(idx + 1, selected);
        segmentTree.getSelectionModel().select(selected);
        rebuildCsvLineTree();
        mappingModified = true;
        showSaveButtons(false);
    }

    /* ================================================================== */
    /*  Add Segment / Add Nested Segment                                    */
    /* ================================================================== */

    /**
     * Opens the Add Segment dialog (envelope segments are not offered) and, if
     * the user picks a segment, inserts the corresponding subtree after the
     * selected top-level segment, or at the end when nothing is selected.
     */
    private void onAddSegment() {
        // Delegates with nested false, so the new row keeps the loop level buildSegmentNode gave
        // it.
        onAddSegmentInternal(false);
    }

    /**
     * Same as {@link #onAddSegment()}, but the new segment gets the loop level
     * of the selected top-level segment plus one.
     */
    private void onAddNestedSegment() {
        onAddSegmentInternal(true);
    }

    /**
     * Pops up the modal separators dialog so the user can pick segment, element
     * and sub-element separators. When they were changed, the chosen separators
     * are stored in this controller and, if a mapping is open, saved with it.
     */
    @FXML
    private void onShowSeparators() {
        try {
            // Resolve current mapping (may be null if none is opened)
            MappingEntry currentMapping = null;
            if (currentMappingName != null && !currentMappingName.isBlank()) {
                // The entry is read from storage, so the dialog works on the last saved mapping
                // rather than on tree edits not yet saved.
                List<MappingEntry> allMappings = com.lorrenex.xtranslator.MappingService.getInstance().loadAll();
                for (MappingEntry m : allMappings) {
                    if (currentMappingName.equals(m.getName())) {
                        currentMapping = m;
                        break;
                    }
                }
            }

            // The controller is created here and handed to the loader, so SeparatorsDialog.fxml
            // must not name a controller of its own; FXMLLoader rejects having both.
            com.lorrenex.xtranslator.SeparatorsController sepController =
                    new com.lorrenex.xtranslator.SeparatorsController();
            // A null mapping is passed when none is open; the dialog still opens.
            sepController.setMapping(currentMapping);

            FXMLLoader loader = new FXMLLoader(getClass().getResource("SeparatorsDialog.fxml"));
            loader.setController(sepController);
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("EDI Separators");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            // showAndWait blocks, so the separators are read only after the dialog has closed.
            stage.showAndWait();

            // After dialog closes, sync the new separators back.
            String newSegmentSep = sepController.getSelectedSegmentSep();
            char newElementSep = sepController.getSelectedElementSep();
            char newSubelementSep = sepController.getSelectedSubelementSep();
            // Only a changed choice is applied. The fields are updated even with no mapping open,
            // so the next buildMappingEntry saves the new separators.
            if (sepController.isModified()) {
                parsedSegSep = newSegmentSep;
                parsedElemSep = newElementSep;
                parsedSubElemSep = newSubelementSep;
                if (currentMapping != null) {
                    currentMapping.setSegmentSep(newSegmentSep);
                    currentMapping.setElementSep(newElementSep);
                    currentMapping.setSubelementSep(newSubelementSep);
                    // Saves the stored entry with only its separators replaced.
                    com.lorrenex.xtranslator.MappingService.getInstance().saveMapping(currentMapping);
                    mappingModified = false;
                }
                setStatus("Separators updated.", false);
            } else {
                setStatus("Separators unchanged.", false);
            }
        } catch (Exception e) {
            log.error("Error opening separators dialog", e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText(null);
            alert.setContentText("Failed to open separators dialog: " + e.getMessage());
            alert.showAndWait();
        }
    }

    /**
     * Needs the release and transaction set number recorded by a parse, a standard load or a
     * mapping load, because the list of segments comes from that structure.
     */
    private void onAddSegmentInternal(boolean nested) {
        if (currentTsRelease == null || currentTsRelease.isBlank()
                || currentTsNum == null || currentTsNum.isBlank()) {
            setStatus("No transaction loaded — cannot add a segment.", true);
            return;
        }
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;

        // Envelope segments are filtered out, so they cannot be added by hand.
        EdiStructureLoader loader = new EdiStructureLoader();
        List<com.lorrenex.xtranslator.model.Segment> segments =
                loader.listSegments(currentTsRelease, currentTsNum).stream()
                        .filter(s -> !SegmentTreeItem.isEnvelopeSegment(s.getSegmId()))
                        .toList();
        if (segments.isEmpty()) {
            setStatus("No segments available for " + currentTsRelease + " / " + currentTsNum + ".", true);
            return;
        }

        Segment picked;
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("AddSegmentView.fxml"));
            Parent dialogRoot = fxmlLoader.load();
            // Here the controller comes from the FXML's own declaration, unlike the separators
            // dialog.
            AddSegmentController dialogCtrl = fxmlLoader.getController();
            dialogCtrl.setSegments(segments);
            Stage stage = new Stage();
            stage.setTitle(nested ? "Add Nested Segment" : "Add Segment");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setScene(new Scene(dialogRoot));
            stage.showAndWait();
            // getResult is null when the dialog is cancelled; the check below then returns without
            // change.
            picked = dialogCtrl.getResult();
        } catch (Exception e) {
            log.error("Failed to load Add Segment dialog", e);
            setStatus("Error loading Add Segment dialog.", true);
            return;
        }
        if (picked == null) return;

        // Builds the full segment, element and subelement subtree for the chosen segment id, or
        // null when it cannot be built.
        TreeItem<SegmentTreeItem> newNode =
                loader.buildSegmentNode(currentTsRelease, currentTsNum, picked.getSegmId());
        if (newNode == null) {
            setStatus("Could not build segment " + picked.getSegmId() + ".", true);
            return;
        }

        // Tag the new subtree's loop level:
        //   - Nested variant: the selected segment's loopLevel + 1 (1 when
        //     nothing is selected).
        //   - Regular variant: the loop level is left unchanged.
        if (nested) {
            TreeItem<SegmentTreeItem> selected =
                    segmentTree.getSelectionModel().getSelectedItem();
            // With nothing selected the nested segment gets level 1. Example: a selection anywhere
            // inside a level-2 segment gives the new row level 3.
            int nestedLevel = 1;
            if (selected != null) {
                // Walk up to the top-level segment ancestor.
                TreeItem<SegmentTreeItem> segNode = selected;
                while (segNode != null && segNode.getParent() != null && segNode.getParent() != root) {
                    segNode = segNode.getParent();
                }
                if (segNode != null && segNode.getParent() == root && segNode.getValue() != null) {
                    nestedLevel = segNode.getValue().getLoopLevel() + 1;
                }
            }
            // Only the top row of the new subtree gets the level.
            newNode.getValue().setLoopLevel(nestedLevel);
        }

        // Insertion point: if a segment is selected (any level), insert the new
        // subtree immediately AFTER the selected top-level segment. Otherwise
        // append to the end. Both variants insert at the root level.
        TreeItem<SegmentTreeItem> selected =
                segmentTree.getSelectionModel().getSelectedItem();
        // Default: append after the last top-level row.
        int insertIndex = root.getChildren().size();
        if (selected != null) {
            TreeItem<SegmentTreeItem> segNode = selected;
            while (segNode != null && segNode.getParent() != null && segNode.getParent() != root) {
                segNode = segNode.getParent();
            }
            if (segNode != null && segNode.getParent() == root) {
                // Example: with the selection inside the top-level row at index 4, the new row
                // goes to index 5.
                insertIndex = root.getChildren().indexOf(segNode) + 1;
            }
        }
        root.getChildren().add(insertIndex, newNode);
        // Wire listeners so the new tree item participates in mapping like
        // any loaded segment.
        attachNodeSelectionListeners(newNode);
        // Selecting the new row triggers updateSegmentButtons through the selection listener.
        segmentTree.getSelectionModel().select(newNode);

        mappingModified = true;
        showSaveButtons(true);
        setStatus("Added segment " + picked.getSegmId() + ".", false);
    }

    /**
     * Attaches per-node listeners (selection + checkbox) so newly-added subtrees
     * via {@link #onAddSegmentInternal} participate in mapping. The segment node
     * itself gets a selection listener when it represents a segment.
     */
    private void attachNodeSelectionListeners(TreeItem<SegmentTreeItem> segNode) {
        // The SEGMENT-row listener pushes its tick down to its children; collectCheckboxListeners
        // then hooks every row, this one included, to onTreeCheckboxChanged.
        SegmentTreeItem item = segNode.getValue();
        if (item != null && item.getRowType() == SegmentTreeItem.RowType.SEGMENT) {
            item.selectedProperty().addListener((obs, oldVal, newVal) ->
                    handleNodeSelectionChange(segNode, obs, oldVal, newVal));
        }
        collectCheckboxListeners(segNode);
    }

    /** A new row with the row's properties (not its tick), and copies of the rows below it. */
    private static TreeItem<SegmentTreeItem> copyRow(TreeItem<SegmentTreeItem> row) {
        // Loop level, loop start and repeat are not copied; onTreeClone sets them on the top row
        // itself.
        SegmentTreeItem orig = row.getValue();
        SegmentTreeItem copy = new SegmentTreeItem(orig.getRowType(), orig.getId(), orig.getName(),
                orig.getQualifier(), orig.getReq());
        copy.setMandatory(orig.isMandatory());
        copy.setFunction(orig.getFunction());
        copy.setFunctionParameters(orig.getFunctionParameters());
        TreeItem<SegmentTreeItem> node = new TreeItem<>(copy);
        // The copy opens or stays folded like the row it copies.
        node.setExpanded(row.isExpanded());
        for (TreeItem<SegmentTreeItem> child : row.getChildren()) {
            node.getChildren().add(copyRow(child));
        }
        return node;
    }

    /**
     * Live filter — currently a no-op.
     */
    private void setupFilter() {
    }

    /**
     * One-time setup of the Translation History table.
     * <ul>
     *   <li>Binds the table to {@link #historyItems}.</li>
     *   <li>Builds the context menu: Translate | Rules, Options | Show Warnings | Clear.</li>
     *   <li>Configures the cell value factories of the five columns and the
     *       cell factory of the warnings column.</li>
     * </ul>
     */
    private void setupTranslationHistoryTable() {
        // The table shows historyItems directly, so an add at index 0 on the FX thread appears at
        // once, with the newest row on top.
        translationHistoryTable.setItems(historyItems);

        // Empty-state placeholder shown when the history is empty.
        Label emptyPlaceholder = new Label("Right click to get context popup menu");
        emptyPlaceholder.setStyle("-fx-text-fill: #888;");
        translationHistoryTable.setPlaceholder(emptyPlaceholder);

        // ── Context menu ────────────────────────────────────────────────
        ContextMenu historyContextMenu = new ContextMenu();
        histTranslateItem = new MenuItem("Translate");
        javafx.scene.control.SeparatorMenuItem sep1 = new javafx.scene.control.SeparatorMenuItem();
        histRulesItem = new MenuItem("Rules");
        histOptionsItem = new MenuItem("Options");
        javafx.scene.control.SeparatorMenuItem sep2 = new javafx.scene.control.SeparatorMenuItem();
        histWarningsItem = new MenuItem("Show Warnings");
        javafx.scene.control.SeparatorMenuItem sep3 = new javafx.scene.control.SeparatorMenuItem();
        histClearItem = new MenuItem("Clear");
        historyContextMenu.getItems().addAll(
                histTranslateItem,
                sep1,
                histRulesItem,
                histOptionsItem,
                sep2,
                histWarningsItem,
                sep3,
                histClearItem);

        histTranslateItem.setOnAction(e -> onTranslateAction(e));
        histRulesItem.setOnAction(e -> onShowRulesAction(e));
        histOptionsItem.setOnAction(e -> onShowOptionsAction(e));
        histClearItem.setOnAction(e -> onClearHistoryAction(e));
        histWarningsItem.setOnAction(e -> onShowWarningsAction(e));
        // Refreshes the Show Warnings item each time the menu opens.
        historyContextMenu.setOnShowing(e -> onHistoryMenuShowing(e));

        translationHistoryTable.setContextMenu(historyContextMenu);

        // ── Column cell value factories ──────────────────────────────────
        TableColumn<TranslationHistoryItem, String> colInput =
                (TableColumn<TranslationHistoryItem, String>) translationHistoryTable.getColumns().get(0);
        TableColumn<TranslationHistoryItem, String> colOutput =
                (TableColumn<TranslationHistoryItem, String>) translationHistoryTable.getColumns().get(1);
        TableColumn<TranslationHistoryItem, String> colMapping =
                (TableColumn<TranslationHistoryItem, String>) translationHistoryTable.getColumns().get(2);
        TableColumn<TranslationHistoryItem, Integer> colTotalRows =
                (TableColumn<TranslationHistoryItem, Integer>) translationHistoryTable.getColumns().get(3);
        TableColumn<TranslationHistoryItem, String> colWarnings =
                (TableColumn<TranslationHistoryItem, String>) translationHistoryTable.getColumns().get(4);

        colInput.setCellValueFactory(c -> inputFileCellValue(c));
        colOutput.setCellValueFactory(c -> outputFileCellValue(c));
        colMapping.setCellValueFactory(c -> mappingNameCellValue(c));
        colTotalRows.setCellValueFactory(c -> totalRowsCellValue(c));
        colWarnings.setCellValueFactory(c -> warningsCellValue(c));

        // The warnings column shows a count and a view button instead of the raw text.
        colWarnings.setCellFactory(col -> createWarningsCell(col));
    }

    /**
     * Opens the full-warnings dialog for the given translation history row.
     * Renders the row's {@code warnings} field inside a scrollable, read-only
     * TextArea with Copy and Close buttons.
     */
    private void onShowWarnings(TranslationHistoryItem item) {
        // Null warnings give an empty box.
        String body = item.getWarnings() == null ? "" : item.getWarnings().strip();

        TextArea text = new TextArea(body);
        text.setEditable(false);
        text.setWrapText(true);
        text.setPrefSize(950, 550);

        org.kordamp.ikonli.javafx.FontIcon copyIcon =
                new org.kordamp.ikonli.javafx.FontIcon(FontAwesomeSolid.CLIPBOARD);
        copyIcon.setIconSize(13);
        Button copyBtn = new Button("Copy");
        copyBtn.setGraphic(copyIcon);
        copyBtn.setOnAction(e -> copyWarnings(text, e));
        Button closeBtn = new Button("Close");
        // Closes the dialog's own window, found through the text area's scene.
        closeBtn.setOnAction(e -> closeWarningsWindow(text, e));

        HBox toolbar = new HBox(8, copyBtn, closeBtn);
        toolbar.setAlignment(Pos.CENTER_RIGHT);
        toolbar.setStyle("-fx-padding: 6 10 6 10;");

        VBox layout = new VBox(0, text, toolbar);
        layout.setPadding(new Insets(6));

        Dialog<ButtonType> dlg = new Dialog<>();
        dlg.setTitle("Warnings");
        dlg.setHeaderText(null);
        dlg.getDialogPane().setContent(layout);
        dlg.getDialogPane().setPrefSize(970, 570);
        // Without a scene there is no owner, and the modality is left at the Dialog default.
        Stage owner = mappingsCombo.getScene() == null ? null : (Stage) mappingsCombo.getScene().getWindow();
        if (owner != null) {
            dlg.initOwner(owner);
            dlg.initModality(Modality.APPLICATION_MODAL);
        }
        dlg.showAndWait();
    }

    // =========================================================================
    // History context-menu event handlers
    // =========================================================================

    /**
     * Enables or disables the warnings history menu item based on
     * whether a history row is currently selected.
     */
    private void updateHistoryButtons() {
        // Only Show Warnings depends on the selection; Translate, Rules, Options and Clear stay
        // enabled.
        boolean hasSelection = translationHistoryTable.getSelectionModel().getSelectedItem() != null;
        histWarningsItem.setDisable(!hasSelection);
    }

    // =========================================================================
    // File selection
    // =========================================================================

    @FXML
    private void onBrowse() {
        // Loads a single file for editing a mapping, without rule matching or CSV export.
        FileChooser fc = new FileChooser();
        fc.setTitle("Select EDI File");
        fc.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("EDI Files", "*.edi", "*.txt", "*.x12", "*.dat"),
            new FileChooser.ExtensionFilter("All Files", "*.*")
        );
        File f = fc.showOpenDialog(browseButton.getScene().getWindow());
        if (f != null) {
            // Remembered so Retranslate can parse the same file again with rules applied.
            lastFile = f;
            runTask(f, false);
        }
    }

    // =========================================================================
    // Translate Button
    // =========================================================================

    @FXML
    private void onTranslate() {

        // A new OptionsConfig is read on each call, so directory changes made in Options take
        // effect here.
        OptionsConfig options = new OptionsConfig();
        String inputDir  = options.getInputDirectory().trim();
        String outputDir = options.getOutputDirectory().trim();

        // ── Guard 1: Input / output directories must be configured ──
        if (inputDir.isEmpty() || outputDir.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Missing directories");
            alert.setHeaderText(null);
            alert.setContentText("Missing input or output directory. Please configure them in Options.");
            alert.showAndWait();
            // Options blocks until closed; the directories are then read again and the translation
            // stops if either is still blank.
            onShowOptions();
            // Re-read directories after Options dialog is closed
            options = new OptionsConfig();
            inputDir  = options.getInputDirectory().trim();
            outputDir = options.getOutputDirectory().trim();
            if (inputDir.isEmpty() || outputDir.isEmpty()) return;
        }

        // ── Guard 2: At least one routing rule must be defined ──
        List<MappingRule> rules = MappingService.getInstance().loadRules();
        // Checked before scanning files: without rules no EDI file could be matched to a mapping.
        if (rules.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Missing Rules");
            alert.setHeaderText(null);
            alert.setContentText("Missing Rules, please setup Mappings then Rules to run translations");
            alert.showAndWait();
            return;
        }

        // ── Guard 3: Input directory must exist ──
        File inDir = new File(inputDir);
        // isDirectory is false both for a missing path and for a plain file.
        if (!inDir.isDirectory()) {
            setStatus("Input directory does not exist: " + inputDir, true);
            return;
        }

        // ── Guard 4: Output directory must exist ──
        File outDir = new File(outputDir);
        if (!outDir.isDirectory()) {
            setStatus("Output directory does not exist: " + outputDir, true);
            return;
        }

        // ── Guard 5: Collect all EDI and CSV files from the input directory ──
        File[] candidates = inDir.listFiles(f ->
            f.isFile() && f.getName().matches("(?i).*\\.(edi|txt|x12|dat|csv)$"));

        List<File> files = new ArrayList<>();
        // listFiles returns null when the directory cannot be read; the list then stays empty and
        // the warning below is shown.
        if (candidates != null) {
            for (File c : candidates) files.add(c);
        }
        // Sorted by String.compareTo, which is case-sensitive: "B.edi" comes before "a.edi". The
        // order also decides which of two inputs sharing a base name keeps the plain CSV name.
        files.sort((a, b) -> a.getName().compareTo(b.getName()));

        if (files.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("No EDI Files");
            alert.setHeaderText(null);
            alert.setContentText("No EDI files (*.edi, *.txt, *.x12, *.dat) found in:\n" +
                                  inDir.getAbsolutePath());
            alert.showAndWait();
            return;
        }

        // Starts a worker thread and returns at once.
        runBatchTranslation(files, outDir);
    }

    /**
     * Runs a batch translation: CSV files are translated to EDI using an Input-mode
     * mapping; for every other file the matching rule is found, the target mapping
     * applied, and a CSV exported into {@code outputDir}.  Records every successful
     * translation in the in-memory {@link #historyItems} list.
     */
    private void runBatchTranslation(List<File> inputFiles, File outputDir) {

        // -1 shows an indeterminate bar for the whole batch.
        progressBar.setProgress(-1);
        // Browse stays disabled until the batch ends, either in the summary or in failed().
        browseButton.setDisable(true);

        // Read translation options once before the background task starts
        OptionsConfig options = new OptionsConfig();
        // Read on the FX thread before the worker starts and captured by the task.
        int     warningLimit    = options.getCsvRepeatWarningLimit();
        boolean deleteInput     = options.isDeleteInputFilesOnDone();
        // Timestamp suffix inserted between the base name and the extension.
        String  timestampSuffix = options.isAppendOutputTimestamp() ? options.outputTimestampSuffix() : "";

        setStatus("Starting batch translation of " + inputFiles.size() + " file(s)\u2026", false);

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                int     total     = inputFiles.size();
                int     succeeded = 0;
                // limitHit is a one-element array because the summary lambda reads it, and lambdas
                // may only capture effectively final locals; failed uses the same form.
                int[]   failed    = {0};
                List<String> errors = new ArrayList<>();
                // Checked once per batch, so every file in it is written with the same row limit.
                boolean applyLimit = !LicenseService.getInstance().isProLicense();
                boolean[] limitHit = {false};
                // The CSV files written in this batch, so that no input overwrites another's.
                java.util.Set<File> outputs = new java.util.HashSet<>();

                for (int i = 0; i < total; i++) {
                    File file = inputFiles.get(i);
                    int current = i + 1;
                    // setStatus posts through Platform.runLater, so calling it from this worker
                    // thread is allowed.
                    setStatus("Translating " + current + "/" + total + ": " + file.getName() + "\u2026", false);

                    // Each file has its own try, so an exception fails only that file and the loop
                    // goes on with the next.
                    try {
                        // ── CSV input: CSV → EDI translation ──
                        if (file.getName().toLowerCase(Locale.ROOT).endsWith(".csv")) {
                            // Matched by rule, then by CSV header, then the first input mapping;
                            // null only when no input mapping exists at all.
                            MappingEntry inputEntry = resolveInputMappingForCsv(file);
                            if (inputEntry == null) {
                                String msg = file.getName() + ": no Input-mode mapping matched this CSV file, skipping.";
                                errors.add(msg);
                                log.warn("Batch translation \u2014 {}", msg);
                                failed[0]++;
                            } else {
                                // Removes only the last extension: "po.v2.csv" gives "po.v2", and
                                // a name without a dot stays as it is.
                                String baseName = file.getName().replaceAll("\\.[^.]+$", "");
                                File   ediFile  = new File(outputDir, baseName + timestampSuffix + ".edi");
                                // Returns the number of rows written, which goes into the history
                                // row.
                                int    rowCount = CsvInputService.writeEdiFromCsv(file, ediFile, inputEntry);
                                final String ediPath = ediFile.getAbsolutePath();
                                final String inPath  = file.getAbsolutePath();
                                final String mapName = inputEntry.getName();
                                // historyItems backs the history table, so it is changed only on
                                // the FX thread.
                                Platform.runLater(() -> historyItems.add(0,
                                        new TranslationHistoryItem(inPath, ediPath, mapName, rowCount, "")));
                                log.info("Batch translated CSV {} \u2192 {} using mapping \"{}\"",
                                        file.getName(), ediFile.getName(), inputEntry.getName());
                                succeeded++;
                                // Input files are deleted only after a successful write; a failed
                                // delete is logged and the file still counts as translated.
                                if (deleteInput) {
                                    try { Files.delete(file.toPath()); }
                                    catch (IOException exDelete) {
                                        log.warn("Failed to delete input file {}: {}", file.getAbsolutePath(), exDelete.getMessage());
                                    }
                                }
                            }
                            // Skips the EDI path for CSV inputs.
                            continue;
                        }

                        // ── Parse EDI file to raw segments ──
                        List<String> rawSegments = new ArrayList<>();
                        char elemSep    = '*';
                        char subElemSep = ':';
                        try (EDIParser parser = EDIParser.openFile(file.getAbsolutePath())) {
                            for (List<String> elements : parser.segments()) {
                                if (elements.isEmpty()) continue;
                                // Elements are joined back into one string per segment with the
                                // file's own separator; with an asterisk, the elements N1, ST and
                                // NAME become "N1*ST*NAME".
                                StringBuilder sb = new StringBuilder(elements.get(0));
                                for (int ei = 1; ei < elements.size(); ei++) {
                                    sb.append((char) parser.elemSep).append(elements.get(ei));
                                }
                                rawSegments.add(sb.toString());
                            }
                            // An error recorded by the parser is rethrown here, which sends the
                            // file to the catch below as a failure.
                            if (parser.getErr() != null) throw parser.getErr();
                            elemSep    = (char) parser.elemSep;
                            subElemSep = (char) parser.subElemSep;
                        }

                        // ── Parse segments → TreeItem ──
                        EdiStructureLoader loader = new EdiStructureLoader();
                        // The loader also records the release, transaction set, sender and
                        // receiver that the rule lookups below use.
                        TreeItem<SegmentTreeItem> tree = loader.buildTree(rawSegments, elemSep, subElemSep);

                        // ── Find all matching rules ──
                        List<MappingRule> matchingRules = MappingService.getInstance()
                            .findMatchingRules(file.getName(), true,
                                    loader.getLastTsRelease(), loader.getLastTsNum(),
                                    loader.getLastSenderId(), loader.getLastReceiverId());

                        // No rule for this file's name and envelope values: the file fails and the
                        // loop continues.
                        if (matchingRules.isEmpty()) {
                            String msg = file.getName() + ": no rule matched (release=" + loader.getLastTsRelease()
                                    + " tx=" + loader.getLastTsNum()
                                    + " sender=" + loader.getLastSenderId()
                                    + " receiver=" + loader.getLastReceiverId() + ")";
                            errors.add(msg);
                            log.warn("Batch translation \u2014 {}", msg);
                            failed[0]++;
                        } else {
                            // If multiple matching rules map to different mappings, skip (cannot choose safely)
                            boolean hasConflict = false;
                            // A single rule cannot conflict. Example: rules naming mappings A, A
                            // and B conflict when B is reached; A, A and A do not.
                            if (matchingRules.size() > 1) {
                                String firstTarget = null;
                                for (MappingRule r : matchingRules) {
                                    if (firstTarget == null) {
                                        firstTarget = r.getMappingName();
                                    } else if (!firstTarget.equals(r.getMappingName())) {
                                        hasConflict = true;
                                        break;
                                    }
                                }
                            }

                            if (hasConflict) {
                                String msg = file.getName() + ": skipped due to conflicting rules.";
                                errors.add(msg);
                                failed[0]++;
                            } else {
                                // ── Resolve the mapping name of the matching rule ──
                                String matchedName = MappingService.getInstance()
                                    .findMatchingMappingName(file.getName(), true,
                                            loader.getLastTsRelease(), loader.getLastTsNum(),
                                            loader.getLastSenderId(), loader.getLastReceiverId());

                                // A second lookup with the same arguments gives the name to use; a
                                // null or blank result is handled as no match.
                                if (matchedName == null || matchedName.isBlank()) {
                                    String msg = file.getName() + ": no rule matched (release=" + loader.getLastTsRelease()
                                            + " tx=" + loader.getLastTsNum()
                                            + " sender=" + loader.getLastSenderId()
                                            + " receiver=" + loader.getLastReceiverId() + ")";
                                    errors.add(msg);
                                    log.warn("Batch translation \u2014 {}", msg);
                                    failed[0]++;
                                    // continue moves on to the next file; the failure has already
                                    // been counted.
                                    continue;
                                }

                                // ── Load the matched mapping ──
                                MappingEntry entry = null;
                                // Mappings are loaded again for each file and matched by exact
                                // name.
                                for (MappingEntry e : MappingService.getInstance().loadAll()) {
                                    if (matchedName.equals(e.getName())) { entry = e; break; }
                                }
                                if (entry == null) {
                                    String msg = file.getName() + ": matched mapping \"" + matchedName + "\" not found";
                                    errors.add(msg);
                                    log.warn("Batch translation \u2014 {}", msg);
                                    failed[0]++;
                                    continue;
                                }

                                // ── Apply field-level output-mode mapping and export CSV ──
                                List<CsvLine> exportLines = resolveCsvLines(entry);
                                // A mapping with no CSV lines counts as a failed file, and
                                // this is checked before the mode check.
                                if (exportLines.isEmpty()) {
                                    String msg = file.getName() + ": mapping \"" + matchedName + "\" has no output fields, skipping CSV export";
                                    errors.add(msg);
                                    log.warn("Batch translation \u2014 {}", msg);
                                    failed[0]++;
                                } else if (!entry.isViewMode()) {
                                    // Guard: only Output-Mode mappings can be exported to CSV
                                    String msg = file.getName() + ": mapping \"" + matchedName + "\" is not set to Output mode, skipping CSV export";
                                    // viewMode true means Output mode; other entries are reported
                                    // here and skipped.
                                    errors.add(msg);
                                    log.warn("Batch translation \u2014 {}", msg);
                                    failed[0]++;
                                } else {
                                    String baseName = file.getName().replaceAll("\\.[^.]+$", "");
                                    // File equality is by path, so when an earlier input of this
                                    // batch already wrote this name, add returns false and the
                                    // fallback keeps this input's own extension.
                                    File   csvFile  = new File(outputDir, baseName + timestampSuffix + ".csv");
                                    // An input of this batch with the same base name wrote that
                                    // file: this one keeps its extension (po.txt gives po.txt.csv).
                                    if (!outputs.add(csvFile)) outputs.add(csvFile = new File(outputDir, file.getName() + timestampSuffix + ".csv"));

                                    // Bounded by the configured limit; warnings past it are
                                    // dropped by the list itself.
                                    List<String> warnings = collectWarnings(warningLimit);
                                    // applyLimit caps rows when the license is not Pro; each
                                    // warning is handed to the bounded list.
                                    int rowCount = writeCsvWithItems(csvFile, tree, exportLines,
                                        rawSegments, elemSep, subElemSep, applyLimit, warnings::add);

                                    final String csvPath   = csvFile.getAbsolutePath();
                                    final String inputPath = file.getAbsolutePath();
                                    final String name      = matchedName;
                                    Platform.runLater(() -> historyItems.add(0,
                                        new TranslationHistoryItem(inputPath, csvPath, name, rowCount,
                                                formatWarnings(warnings))));
                                    // 500 rows written from more than 500 raw segments counts as
                                    // truncation; the notice is shown once, after the whole batch.
                                    if (rowCount == 500 && rawSegments.size() > 500) limitHit[0] = true;
                                    log.info("Batch translated {} \u2192 {} using mapping \"{}\"",
                                        file.getName(), csvFile.getName(), matchedName);
                                    succeeded++;
                                    if (deleteInput) {
                                        try { Files.delete(file.toPath()); }
                                        catch (IOException exDelete) {
                                            log.warn("Failed to delete input file {}: {}", file.getAbsolutePath(), exDelete.getMessage());
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Exception ex) {
                        // Any exception from parsing, lookup or writing ends up here and counts
                        // only this file as failed.
                        String msg = file.getName() + ": " + ex.getMessage();
                        errors.add(msg);
                        log.error("Batch translation failed for {}", file.getName(), ex);
                        failed[0]++;
                    }
                }

                // Copied into finals because the summary lambda may only capture effectively final
                // values.
                final int    ok         = succeeded;
                final int    nok        = failed[0];
                final List<String> errList = new ArrayList<>(errors);
                // Progress reset, button state and the summary run on the FX thread.
                Platform.runLater(() -> {
                    progressBar.setProgress(0);
                    browseButton.setDisable(false);
                    if (nok == 0) {
                        setStatus("Batch complete: " + ok + "/" + total + " file(s) translated.", false);
                    } else {
                        setStatus("Batch complete: " + ok + " ok, " + nok + " failed. See log for details.", true);
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle("Batch Translation \u2014 Some Errors");
                        alert.setHeaderText(nok + " file(s) could not be translated:");
                        alert.setContentText(String.join("\n", errList));
                        alert.initOwner(mappingsCombo.getScene().getWindow());
                        alert.show();
                    }
                    // The limit notice appears only without a Pro license and only if at least one
                    // file hit the cap.
                    if (applyLimit && limitHit[0]) showLimitWarning(true);
                });
                return null;
            }

            // Runs on the FX thread only when call itself throws outside the per-file catch; no
            // summary is posted in that case.
            @Override
            protected void failed() {
                progressBar.setProgress(0);
                browseButton.setDisable(false);
                Throwable ex = getException();
                setStatus("Batch translation error: " + (ex != null ? ex.getMessage() : "unknown"), true);
                log.error("Batch translation task failed", ex);
            }
        };

        // Daemon, so the thread does not keep the JVM alive at exit; trackThread registers it with
        // DatabaseManager.
        Thread t = new Thread(task, "batch-task-worker");
        t.setDaemon(true);
        DatabaseManager.getInstance().trackThread(t);
        t.start();
    }

    @FXML
    private void onRetranslate() {
        // Needs a file chosen earlier with Browse; unlike Browse, it matches rules and offers a
        // CSV export after parsing.
        if (lastFile == null) {
            setStatus("No file selected for translation.", true);
            return;
        }
        runTask(lastFile, true);
    }

    @FXML
    private void onDeleteMapping() {
        // Works on the combo's value, which may differ from the mapping open in the tree.
        String selected = mappingsCombo.getValue();
        if (selected == null || selected.isBlank()) {
            setStatus("No mapping selected.", true);
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Delete Mapping");
        confirm.setHeaderText(null);

        // Find all rules tied to this mapping
        java.util.List<MappingRule> affectedRules = MappingService.getInstance().loadRules().stream()
                .filter(r -> r.getMappingName() != null && r.getMappingName().equals(selected))
                .toList();

        StringBuilder content = new StringBuilder(
                "Are you sure you want to delete the mapping \"" + selected + "\"?\nThis cannot be undone.");
        // Rules are listed by the mapping name they point to; the delete itself is left to
        // MappingService.
        if (!affectedRules.isEmpty()) {
            content.append("\n\n").append(affectedRules.size()).append(" rule(s) will also be deleted:");
            for (MappingRule r : affectedRules) {
                // Blank rule fields print as *.
                content.append("\n  - release=").append(nullToStar(r.getReleaseNumber()))
                        .append(", transaction=").append(nullToStar(r.getTransactionNumber()))
                        .append(", senderId=").append(nullToStar(r.getSenderId()));
                // The file pattern is printed only when it is set and is not *.
                if (r.getFileNamePattern() != null && !r.getFileNamePattern().isBlank()
                        && !"*".equals(r.getFileNamePattern())) {
                    content.append(", file=").append(r.getFileNamePattern());
                }
            }
        }
        confirm.setContentText(content.toString());
        // Only an OK reply deletes.
        confirm.showAndWait().filter(response -> response == ButtonType.OK).ifPresent(ign -> {
            try {
                MappingService.getInstance().deleteMapping(selected);
                // Clears the open mapping and empties the tree, the output items and the CSV
                // lines, whichever mapping was open.
                currentMappingName = null;
                sourceMappingFile  = "";
                loadMappingsCombo();
                mappingsCombo.getSelectionModel().clearSelection();
                updateMappingButtons();
                allErrors.clear();
                // A fresh blank placeholder root keeps the shape the tree helpers expect.
                TreeItem<SegmentTreeItem> emptyRoot = new TreeItem<>(new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
                segmentTree.setRoot(emptyRoot);
                outputItems.clear();
                rebuildCsvLineTree();
                errorCountLabel.setText("");
                progressBar.setProgress(0);
                setStatus("Mapping \"" + selected + "\" deleted"
                        + (affectedRules.isEmpty() ? "." : " and " + affectedRules.size() + " rule(s)."), false);
            } catch (Exception e) {
                log.error("Failed to delete mapping: {}", selected, e);
                setStatus("Failed to delete mapping: " + e.getMessage(), true);
            }
        });
    }

    @FXML
    private void onExit() {
        javafx.application.Platform.exit();
    }

    /**
     * Example: null or a blank string gives "*", and "850" stays "850".
     */
    private static String nullToStar(String value) {
        return (value == null || value.isBlank()) ? "*" : value;
    }

    @FXML
    private void onExportMapping() {
        // Export needs an open mapping name, because the suggested file name is built from it.
        if (currentMappingName == null || currentMappingName.isBlank()) {
            setStatus("No mapping is currently loaded.", true);
            return;
        }

        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Export Mapping");
        fc.setInitialFileName(currentMappingName + ".yaml");
        fc.getExtensionFilters().addAll(
            new javafx.stage.FileChooser.ExtensionFilter("YAML Files", "*.yaml", "*.yml"),
            new javafx.stage.FileChooser.ExtensionFilter("All Files", "*.*")
        );

        java.io.File f = fc.showSaveDialog(mappingsCombo.getScene().getWindow());
        if (f == null) return;
        exportMappingTo(f);
    }

    /** Writes the current mapping, with all rules, to the chosen file. */
    private void exportMappingTo(java.io.File f) {
        try {
            // Built from the live tree, so edits not yet saved are exported too.
            MappingEntry entry = buildMappingEntry(currentMappingName);
            java.util.List<MappingRule> rules = MappingService.getInstance().loadRules();
            String yaml = MappingYamlExporter.serializeToYaml(List.of(entry), rules);
            // Written as UTF-8, replacing any file already at that path.
            java.nio.file.Files.writeString(f.toPath(), yaml, java.nio.charset.StandardCharsets.UTF_8);
            log.info("Exported mapping '{}' to {}", currentMappingName, f.getAbsolutePath());
            setStatus("Exported mapping " + currentMappingName + " to " + f.getName(), false);
        } catch (Exception e) {
            log.error("Failed to export mapping", e);
            setStatus("Error exporting mapping: " + e.getMessage(), true);
        }
    }

    @FXML
    private void onImportMappings() {
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Import Mappings");
        fc.getExtensionFilters().addAll(
            new javafx.stage.FileChooser.ExtensionFilter("YAML Files", "*.yaml", "*.yml"),
            new javafx.stage.FileChooser.ExtensionFilter("All Files", "*.*")
        );
        java.io.File f = fc.showOpenDialog(mappingsCombo.getScene().getWindow());
        if (f == null) return;
        importMappingsFrom(f);
    }

    /** Imports the mappings and rules of the chosen file and selects the last listed mapping. */
    private void importMappingsFrom(java.io.File f) {
        try {
            // Read as UTF-8; any read or import error ends in the catch with a status message.
            String yaml = java.nio.file.Files.readString(f.toPath(), java.nio.charset.StandardCharsets.UTF_8);
            MappingService.getInstance().importMappings(yaml);
            // Reloaded so the imported names appear in the combo.
            loadMappingsCombo();
            // Select the last imported mapping
            java.util.List<String> names = mappingsCombo.getItems();
            if (!names.isEmpty()) {
                // The last name in the combo's order is selected, and selectMappingInCombo loads
                // it into the tree, replacing what was shown.
                selectMappingInCombo(names.get(names.size() - 1));
            }
            setStatus("Imported mappings from " + f.getName(), false);
        } catch (Exception e) {
            log.error("Failed to import mappings", e);
            setStatus("Error importing mappings: " + e.getMessage(), true);
        }
    }

    // =========================================================================
    // Rename mapping
    // =========================================================================

    @FXML
    private void onRenameMapping() {
        // Renames the mapping chosen in the combo, which may not be the one open in the tree.
        String oldName = mappingsCombo.getValue();
        if (oldName == null || oldName.isBlank()) {
            setStatus("No mapping selected.", true);
            return;
        }
        try {
            // The FXML declares its own controller; getController returns it after load.
            FXMLLoader loader = new FXMLLoader(getClass().getResource(RESOURCE_RENAME_MAPPING_VIEW));
            Parent root = loader.load();
            RenameMappingController dialogCtrl = loader.getController();
            dialogCtrl.setDefaultName(oldName);

            Stage stage = new Stage();
            stage.setTitle("Rename Mapping");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.showAndWait();

            String newName = dialogCtrl.getResult();
            // null means the dialog was cancelled.
            if (newName == null) return;

            if (newName.equals(oldName)) {
                setStatus("Mapping name unchanged.", false);
                return;
            }

            // Only when the renamed mapping is the open one are its unsaved edits and name carried
            // over.
            boolean isActive = oldName.equals(currentMappingName);

            // Flush any unsaved changes before renaming
            if (isActive && mappingModified) {
                // Saved under the old name first, so renameMapping moves an entry that already
                // holds the current edits.
                MappingService.getInstance().saveMapping(buildMappingEntry(oldName));
                mappingModified = false;
            }

            MappingService.getInstance().renameMapping(oldName, newName);
            if (isActive) {
                currentMappingName = newName;
            }
            // The list is refreshed before selecting, so the new name exists in the combo.
            loadMappingsCombo();
            if (isActive) {
                selectMappingInCombo(newName);
            }
            setStatus("Mapping renamed from \"" + oldName + "\" to \"" + newName + "\".", false);

        } catch (Exception e) {
            log.error("Failed to rename mapping", e);
            setStatus("Error renaming mapping: " + e.getMessage(), true);
        }
    }

    @FXML
    private void onClearHistory() {
        // History lives only in memory, so clearing it cannot be undone and nothing is deleted on
        // disk.
        historyItems.clear();
        log.info("Translation history cleared.");
    }

    @FXML
    private void onShowOptions() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(RESOURCE_OPTIONS_VIEW));
            Parent root = loader.load();

            OptionsController optionsController = loader.getController();
            if (userSettings != null) {
                optionsController.setUserSettings(userSettings);
            } else {
                log.warn("Cannot show Options dialog: MainController has no UserSettings.");
            }

            Stage stage = new Stage();
            stage.setTitle("Options");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            // Blocks until the dialog closes, so onTranslate reads the folders saved in it.
            stage.showAndWait();
        } catch (Exception e) {
            log.error("Failed to load Options dialog", e);
            setStatus("Error loading options dialog.", true);
        }
    }

    @FXML
    private void onShowLicense() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(RESOURCE_LICENSE_VIEW));
            Parent root = loader.load();

            LicenseController licenseController = loader.getController();
            if (userSettings != null) {
                licenseController.setUserSettings(userSettings);
            } else {
                log.warn("Cannot show License dialog: MainController has no UserSettings.");
            }

            Stage stage = new Stage();
            stage.setTitle("Your License");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setScene(new Scene(root));
            // onLicenseWindowClosed runs whenever this window is hidden, however it is closed.
            stage.setOnHidden(this::onLicenseWindowClosed);
            // Non-blocking, unlike Options; the main window stays usable while the license window
            // is open.
            stage.show();
        } catch (Exception e) {
            log.error("Failed to load License dialog", e);
            setStatus("Error loading license dialog.", true);
        }
    }

    @FXML
    private void onShowAbout() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(RESOURCE_ABOUT_VIEW));
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("About Application");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception e) {
            log.error("Failed to load About dialog", e);
            setStatus("Error loading about dialog.", true);
        }
    }

    /**
     * Builds the envelope tree in the background and sets it directly as the
     * segment tree root (no file needed).
     */
    private void loadEnvelopeTree() {
        Task<TreeItem<SegmentTreeItem>> task = new Task<>() {
            @Override
            protected TreeItem<SegmentTreeItem> call() {
                return new EdiStructureLoader().buildEnvelopeTree();
            }

            @Override
            protected void succeeded() {
                TreeItem<SegmentTreeItem> root = getValue();
                segmentTree.setRoot(root);
                segmentTree.setShowRoot(false);
                clearReqValues(root);
                attachSelectionListeners(root);
            }

            @Override
            protected void failed() {
                log.error("Failed to load envelope tree", getException());
            }
        };

        Thread t = new Thread(task, "envelope-loader");
        t.setDaemon(true);
        DatabaseManager.getInstance().trackThread(t);
        t.start();
    }

    @FXML
    private void onShowRules() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(RESOURCE_MAPPING_RULES_VIEW));
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("Map Execution Rules");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception e) {
            log.error("Failed to load Rules dialog", e);
            setStatus("Error loading rules dialog.", true);
        }
    }

    private void persistCurrentMapping() {
        if (currentMappingName == null || currentMappingName.isBlank()) {
            return;   // no current mapping to persist
        }
        try {
            MappingEntry entry = buildMappingEntry(currentMappingName);
            MappingService.getInstance().saveMapping(entry);
            mappingModified = false;
            showSaveButtons(false);
        } catch (Exception e) {
            log.error("Failed to persist mapping after property edit", e);
            setStatus("Error saving mapping: " + e.getMessage(), true);
        }
    }

    /**
     * These names resolve relative to this class's package through getClass().getResource.
     */
    private static final String RESOURCE_RENAME_MAPPING_VIEW = "RenameMappingView.fxml";

    private static final String RESOURCE_OPTIONS_VIEW        = "OptionsView.fxml";

    private static final String RESOURCE_LICENSE_VIEW        = "LicenseView.fxml";

    private static final String RESOURCE_ABOUT_VIEW          = "AboutView.fxml";

    private static final String RESOURCE_MAPPING_RULES_VIEW  = "MappingRulesView.fxml";

    /**
     * Starts inline name editing for the selected row; nothing happens if the row's position
     * cannot be found.
     */
    private void onStartNameEdit() {
        TreeItem<SegmentTreeItem> selected = segmentTree.getSelectionModel().getSelectedItem();
        if (selected == null || selected.getValue() == null) {
            setStatus("No item selected in the segment tree.", true);
            return;
        }
        // The position is counted over the expanded rows below the hidden root, which is what edit
        // expects.
        int visualRow = findVisualRow(selected);
        if (visualRow >= 0) {
            segmentTree.edit(visualRow, treeNameCol);
        }
    }

    /** Finds the visual row index of the given TreeItem. Returns -1 if not found. */
    private int findVisualRow(TreeItem<SegmentTreeItem> selected) {
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null || selected == null) return -1;
        return findVisualRow(root, selected, 0);
    }

    /**
     * Example: rows A (expanded, children a1 and a2) and B under the root give A = 0, a1 = 1, a2 =
     * 2 and B = 3; for B the search adds 1 for A and 2 for A's shown rows. Rows under a folded row
     * are never found and give -1.
     */
    private int findVisualRow(TreeItem<SegmentTreeItem> parent, TreeItem<SegmentTreeItem> target, int currentRow) {
        for (TreeItem<SegmentTreeItem> child : parent.getChildren()) {
            if (child == target) return currentRow;
            currentRow++;
            if (child.isExpanded()) {
                int result = findVisualRow(child, target, currentRow);
                if (result != -1) return result;
                currentRow += countDescendants(child);
            }
        }
        return -1;
    }

    /**
     * Counts the rows shown below node: its children, and the rows below each expanded child. A
     * leaf gives 0, a node with two leaf children gives 2, and a node with one child that has one
     * child gives 2, or 1 when that child is folded.
     */
    private int countDescendants(TreeItem<SegmentTreeItem> node) {
        int count = 0;
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            count += 1 + (child.isExpanded() ? countDescendants(child) : 0);
        }
        return count;
    }

    /**
     * Resets the editor, then parses the file on a worker thread and loads its tree; with
     * applyRules true it also matches rules and offers a CSV export.
     */
    private void runTask(File file, boolean applyRules) {
        // Clearing the combo can fire its action handler, which blanks sourceMappingFile; the file
        // path is therefore assigned after this line.
        mappingsCombo.setValue(null);
        currentMappingName = null;
        mappingModified    = false;
        sourceMappingFile  = file.getAbsolutePath();
        showSaveButtons(false);
        allErrors.clear();
        outputItems.clear();
        // Names given to CSV lines of the previous mapping do not carry over to the new file.
        csvLineNames.clear();
        TreeItem<SegmentTreeItem> emptyRoot =
                new TreeItem<>(new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
        segmentTree.setRoot(emptyRoot);
        progressBar.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);  // show activity only while parsing
        browseButton.setDisable(true);
        setStatus("Processing " + file.getName() + "…", false);

        Task<TreeItem<SegmentTreeItem>> task = new Task<>() {

            // Fields of the task: written by call on the worker thread and read by succeeded,
            // which runs on the FX thread afterwards.
            private EdiStructureLoader loaderRef;
            private final List<String> capturedRawSegments = new ArrayList<>();
            private String capturedSegSep     = "~";
            private char   capturedElemSep    = '*';
            private char   capturedSubElemSep = ':';

            @Override
            protected TreeItem<SegmentTreeItem> call() throws Exception {
                // --- Parse the complete EDI file into segments -----------------
                List<String> rawSegments = new ArrayList<>();
                char elemSep    = '*';
                char subElemSep = ':';
                String segSep   = "~";

                try (EDIParser parser = EDIParser.openFile(file.getAbsolutePath())) {
                    for (List<String> elements : parser.segments()) {
                        if (elements.isEmpty()) continue;
                        StringBuilder sb = new StringBuilder(elements.get(0));
                        for (int i = 1; i < elements.size(); i++) {
                            sb.append((char) parser.elemSep).append(elements.get(i));
                        }
                        rawSegments.add(sb.toString());
                    }
                    // Rethrown so the task fails and failed() reports the message.
                    if (parser.getErr() != null) {
                        throw parser.getErr();
                    }
                    // Build full segment separator: segmSep byte + any trailing bytes (\r\n, \n, etc.)
                    StringBuilder segSepSb = new StringBuilder();
                    segSepSb.append((char) parser.segmSep);
                    // Example: a tilde followed by CR LF yields a three-character separator.
                    for (byte b : parser.trailingBytes) {
                        segSepSb.append((char) b);
                    }
                    segSep      = segSepSb.toString();
                    elemSep    = (char) parser.elemSep;
                    subElemSep = (char) parser.subElemSep;
                }

                // Expose the parsed segments to the UI thread so applyRuleMatch()
                // can pass them to the CSV writer.
                capturedRawSegments.addAll(rawSegments);
                capturedSegSep     = segSep;
                capturedElemSep    = elemSep;
                capturedSubElemSep = subElemSep;

                // --- Build the tree -------------------------------------------
                loaderRef = new EdiStructureLoader();
                return loaderRef.buildTree(rawSegments, elemSep, subElemSep);
            }

            @Override
            protected void succeeded() {
                progressBar.setProgress(0.0);   // reset to idle empty bar
                browseButton.setDisable(false);

                // Results are published here on the FX thread; the batch path never writes these
                // fields.
                parsedRawSegments  = new ArrayList<>(capturedRawSegments);
                parsedSegSep       = capturedSegSep;
                parsedElemSep      = capturedElemSep;
                parsedSubElemSep   = capturedSubElemSep;

                if (loaderRef != null) {
                    // The file's envelope values drive Add Segment, the Save As default name and
                    // rule matching.
                    currentTsRelease  = loaderRef.getLastTsRelease();
                    currentTsNum      = loaderRef.getLastTsNum();
                    currentSenderId   = loaderRef.getLastSenderId();
                    currentReceiverId = loaderRef.getLastReceiverId();
                }
                TreeItem<SegmentTreeItem> root = getValue();
                segmentTree.setRoot(root);
                // Element and subelement rows of a parsed tree show no Req value; segment rows
                // keep theirs.
                clearReqValues(root);
                // Listeners go on before the user can tick anything, so every tick reaches
                // outputItems.
                attachSelectionListeners(root);
                // outputItems was cleared above, so the CSV tree is empty until rows are ticked.
                rebuildCsvLineTree();

                int count = root.getChildren().size();
                // New file loaded — refresh mapping buttons
                updateMappingButtons();
                setStatus("Loaded " + file.getName() + " — " + count + " unique segment(s).", false);

                if (applyRules) {
                    // The parsed tree is kept apart because applyRuleMatch loads the matched
                    // mapping into the segment tree, while writeCsv still has to read this file's
                    // data.
                    parsedEdiTreeRoot = root;
                    applyRuleMatch();
                }
            }

            @Override
            protected void failed() {
                progressBar.setProgress(0.0);   // reset to idle empty bar
                browseButton.setDisable(false);
                Throwable ex = getException();
                setStatus("Error: " + (ex != null ? ex.getMessage() : "unknown"), true);
                log.error("Processing task failed", ex);
            }
        };

        Thread t = new Thread(task, "task-worker");
        t.setDaemon(true);
        DatabaseManager.getInstance().trackThread(t);
        t.start();
    }

    // =========================================================================
    // Rule matching + auto CSV
    // =========================================================================

    /**
     * Called after an EDI file is parsed when <em>applyRules</em> is true.
     * Tries to match the file's envelope values against the configured rules.
     *
     * <ul>
     *   <li>0 matches → error popup, translation aborted</li>
     *   <li>otherwise → the first matching rule's mapping is selected and the CSV is exported</li>
     * </ul>
     */
    private void applyRuleMatch() {
        String matchedName = findMatchedMappingName();
        if (matchedName == null) return;

        MappingEntry matchedEntry = resolveMatchedEntry(matchedName);
        if (matchedEntry == null) return;

        // Loading the mapping fills outputItems and csvLines, which the export below reads.
        selectMappingInCombo(matchedName);
        setStatus("Rule matched mapping \"" + matchedName + "\".", false);

        exportCsvForMatchedMapping(matchedName);
    }

    /**
     * Looks up the rule list for the current file's envelope values and returns the
     * first matching mapping name, or null (with a modal error shown) if
     * no rule matches.
     */
    private String findMatchedMappingName() {
        // Match by file name + all discovered envelope values; the first result is used.
        List<MappingRule> matchingRules = MappingService.getInstance()
                .findMatchingRules(
                        lastFile != null ? lastFile.getName() : null,
                        true,
                        currentTsRelease, currentTsNum, currentSenderId, currentReceiverId);

        // The alert lists the envelope values the lookup used, with (unknown) for missing ones.
        if (matchingRules.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("No Rule Matched");
            alert.setHeaderText(null);
            alert.setContentText(
                    "No execution rule matched the incoming file\n" +
                    "  Release: "     + (currentTsRelease  != null ? currentTsRelease  : "(unknown)") + "\n" +
                    "  Transaction: " + (currentTsNum      != null ? currentTsNum      : "(unknown)") + "\n" +
                    "  Sender ID: "   + (currentSenderId   != null ? currentSenderId   : "(unknown)") + "\n" +
                    "  Receiver ID: " + (currentReceiverId != null ? currentReceiverId : "(unknown)") + "\n\n" +
                    "Please set up a rule in the Rules dialog.");
            alert.initOwner(mappingsCombo.getScene().getWindow());
            alert.showAndWait();
            setStatus("No rule matched — translation aborted.", true);
            return null;
        }
        return matchingRules.get(0).getMappingName();
    }

    /** Confirms the matched mapping exists. Shows an error dialog and returns null if not found. */
    private MappingEntry resolveMatchedEntry(String matchedName) {
        // Exact name match; the first entry with that name wins.
        for (MappingEntry entry : MappingService.getInstance().loadAll()) {
            if (matchedName.equals(entry.getName())) return entry;
        }
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Mapping Not Found");
        alert.setHeaderText(null);
        alert.setContentText("Rule matched mapping \"" + matchedName + "\" but that mapping does not exist.");
        alert.initOwner(mappingsCombo.getScene().getWindow());
        alert.showAndWait();
        setStatus("Matched mapping \"" + matchedName + "\" not found.", true);
        return null;
    }

    /** Shows a save-file dialog and writes the CSV; updates translation history. */
    private void exportCsvForMatchedMapping(String matchedName) {
        // outputItems comes from the matched mapping, so a mapping with no mapped fields writes
        // nothing.
        if (outputItems.isEmpty()) {
            setStatus("Rule matched mapping \"" + matchedName
                    + "\" — no Output fields selected, skipping CSV export.", false);
            return;
        }

        FileChooser fc = new FileChooser();
        fc.setTitle("Save CSV Output");
        fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV Files", "*.csv"));

        OptionsConfig options = new OptionsConfig();
        // The timestamp suffix is used only when enabled in Options.
        String tsSuffix = options.isAppendOutputTimestamp() ? options.outputTimestampSuffix() : "";
        if (lastFile != null) {
            // Example: input "PO1.edi" suggests "PO1_output.csv", with the suffix placed before
            // .csv when enabled.
            String base = lastFile.getName().replaceAll("\\.[^.]+$", "");
            fc.setInitialFileName(base + "_output" + tsSuffix + ".csv");
        } else {
            fc.setInitialFileName("output.csv");
        }

        File csvFile = fc.showSaveDialog(mappingsCombo.getScene().getWindow());
        if (csvFile == null) {
            setStatus("CSV export cancelled.", false);
            return;
        }

        // Collect repeat-limit warnings during writing
        List<String> warnings = collectWarnings(new OptionsConfig().getCsvRepeatWarningLimit());

        try {
            // Reads parsedEdiTreeRoot, the parsed file's tree, not the mapping tree now on screen.
            writeCsv(csvFile, parsedEdiTreeRoot, warnings::add);
            setStatus("CSV written to " + csvFile.getName() + " using mapping \"" + matchedName + "\".", false);
        } catch (IOException e) {
            log.error("Failed to write CSV", e);
            setStatus("Error writing CSV: " + e.getMessage(), true);
            return;
        }

        // Count data rows by reading the written file back.
        try {
            List<String> lines = Files.readAllLines(csvFile.toPath(), StandardCharsets.UTF_8);
            int rowCount = lines.size();   // the CSV has no header row
            historyItems.add(0, new TranslationHistoryItem(
                    lastFile != null ? lastFile.getAbsolutePath() : "(unknown)",
                    csvFile.getAbsolutePath(), matchedName, rowCount, formatWarnings(warnings)));
        } catch (IOException e) {
            // If the file cannot be read back, the history row still appears, with 0 rows.
            log.error("Failed to read CSV line count", e);
            historyItems.add(0, new TranslationHistoryItem(
                    lastFile != null ? lastFile.getAbsolutePath() : "(unknown)",
                    csvFile.getAbsolutePath(), matchedName, 0, formatWarnings(warnings)));
        }
    }

    // =========================================================================
    // CSV writing
    // =========================================================================

    /**
     * Writes the selected CSV fields from the live tree to a file.
     * Shows the limit warning when the row limit was reached.
     *
     * @param csvFile output file
     * @param ediRoot root TreeItem of the segment tree
     * @throws IOException on write failure
     */
    private void writeCsv(File csvFile, TreeItem<SegmentTreeItem> ediRoot,
                           CsvOutputService.WarningListener listener) throws IOException {
        // A copy of csvLines is handed over, so the writer does not iterate the live list.
        int rows = writeCsvWithItems(csvFile, ediRoot, new ArrayList<>(csvLines),
                parsedRawSegments, parsedElemSep, parsedSubElemSep,
                !LicenseService.getInstance().isProLicense(),
                listener);
        // Same truncation test as the batch; the notice uses the single-file wording.
        if (rows == 500 && parsedRawSegments.size() > 500) {
            Platform.runLater(() -> showLimitWarning(false));
        }
    }

    /**
     * Returns the entry's CSV lines, or, when it has none, builds one CSV line per
     * segment id from the entry's output items.
     */
    private static List<CsvLine> resolveCsvLines(MappingEntry entry) {
        if (entry.getCsvLines() != null && !entry.getCsvLines().isEmpty()) {
            return entry.getCsvLines();
        }
        List<CsvLine> lines = new ArrayList<>();
        // Insertion order keeps lines in the order their segments first appear. Example: items on
        // N1, N1 and REF give line N1 with two fields, then line REF with one.
        Map<String, CsvLine> bySegment = new LinkedHashMap<>();
        for (MappedOutputItem item : entry.getOutputItems()) {
            String segId = item.getSegmentId() != null ? item.getSegmentId() : "";
            CsvLine line = bySegment.get(segId);
            if (line == null) {
                // Id and name are both the segment id; items without one share a line with the
                // empty id.
                line = new CsvLine(segId, segId);
                bySegment.put(segId, line);
                lines.add(line);
            }
            line.getFields().add(CsvField.fromMappedOutputItem(item));
        }
        return lines;
    }

    // =========================================================================
    // Input mapping matching for CSV
    // =========================================================================

    /**
     * Finds the appropriate input mapping (view_mode=false) to use when reading a CSV file.
     *
     * <ol>
     *   <li>Rule-based: runs {@code findMatchingRules(csvFileName, false, …)} and returns
     *       the input mapping named by the first matching rule.</li>
     *   <li>Header-based: parses the CSV header row and returns the first input mapping
     *       whose header matches.</li>
     *   <li>Fallback: returns the first input mapping.</li>
     * </ol>
     *
     * @param csvFile the CSV file being opened
     * @return the matching input MappingEntry, or null if there is no input mapping
     */
    private MappingEntry resolveInputMappingForCsv(File csvFile) {
        List<MappingEntry> all = MappingService.getInstance().loadAll();
        // Input mappings are those with viewMode false, that is CSV to EDI.
        List<MappingEntry> inputMappings = new ArrayList<>();
        for (MappingEntry e : all) {
            if (!e.isViewMode()) inputMappings.add(e);
        }
        if (inputMappings.isEmpty()) return null;

        // 1. Rule-based lookup
        List<MappingRule> ruleMatches = MappingService.getInstance()
                .findMatchingRules(csvFile.getName(), false, null, null, null, null);
        // Only the file name is matched; the envelope values are null because a CSV has none.
        if (!ruleMatches.isEmpty()) {
            String ruleName = ruleMatches.get(0).getMappingName();
            // A rule naming an Output-mode mapping is passed over, and the header test runs next.
            for (MappingEntry e : inputMappings) {
                if (ruleName.equals(e.getName())) return e;
            }
        }

        // 2. Header-based lookup (read header row from CSV)
        OptionsConfig options = new OptionsConfig();
        List<String> header = null;
        try {
            // The whole file is read to get the first row, split with the row and field
            // terminators set in Options.
            String content = Files.readString(csvFile.toPath(), StandardCharsets.UTF_8);
            List<List<String>> rows = CsvInputService.parseCsv(content,
                    options.getCsvRowTerminatorDecoded(),
                    options.getCsvFieldTerminatorDecoded());
            if (!rows.isEmpty()) {
                header = rows.get(0);
            }
        } catch (IOException e) {
            // A read error is logged and leaves header null, so the first input mapping is used.
            log.warn("Failed to read CSV header from {}: {}", csvFile.getName(), e.getMessage());
        }
        if (header != null && !header.isEmpty()) {
            for (MappingEntry e : inputMappings) {
                // The first input mapping, in loadAll order, whose fields match the header.
                if (csvHeaderMatches(e, header)) return e;
            }
        }

        // 3. Fallback — first input mapping
        return inputMappings.get(0);
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** The batch engine's test: the entry's CSV field names match the header after its row-name column. */
    private static boolean csvHeaderMatches(MappingEntry entry, List<String> header) {
        return com.lorrenex.xtranslator.translation.TranslationEngine.csvHeaderMatches(entry, header);
    }

    /** Writes the CSV output through CsvOutputService. */
    private int writeCsvWithItems(File csvFile, TreeItem<SegmentTreeItem> ediRoot,
                                   List<CsvLine> lines, List<String> rawSegments,
                                   char elemSep, char subElemSep,
                                   boolean applyRowLimit) throws IOException {
        return writeCsvWithItems(csvFile, ediRoot, lines, rawSegments, elemSep, subElemSep, applyRowLimit, null);
    }

    private int writeCsvWithItems(File csvFile, TreeItem<SegmentTreeItem> ediRoot,
                                   List<CsvLine> lines, List<String> rawSegments,
                                   char elemSep, char subElemSep,
                                   boolean applyRowLimit,
                                   CsvOutputService.WarningListener listener) throws IOException {
        return CsvOutputService.writeCsv(
                csvFile, ediRoot, lines, rawSegments, elemSep, subElemSep, applyRowLimit,
                null, listener);
    }

    /**
     * Creates a bounded warning list — only the first {@code limit} entries
     * are kept.
     */
    private static List<String> collectWarnings(int limit) {
        // An anonymous ArrayList whose add refuses entries once size reaches limit. Example: with
        // limit 3 the fourth warning returns false and is not kept; a limit of 0 or less keeps
        // none.
        return new java.util.ArrayList<String>() {
            @Override public boolean add(String s) {
                return size() < limit ? super.add(s) : false;
            }
        };
    }

    private static String formatWarnings(List<String> warnings) {
        // Joined with newlines; createWarningsCell splits on them to show the count.
        if (warnings == null || warnings.isEmpty()) return "";
        return String.join("\n", warnings);
    }

    private void updateWindowTitle() {
        // The title names the license tier reported by LicenseService; the cast assumes the main
        // window is a Stage.
        boolean isPro = LicenseService.getInstance().isProLicense();
        Stage mainStage = (Stage) mappingsCombo.getScene().getWindow();
        mainStage.setTitle(isPro ? "Lorrenex XTranslator Lite — Pro License" : "Lorrenex XTranslator Lite — Basic License");
    }

    private void checkLicenseExpirySoon() {
        LicenseService ls = LicenseService.getInstance();
        // Only Pro licenses get an expiry notice.
        if (!ls.isProLicense()) return;
        var info = ls.getLicenseInfo();
        if (info == null) return;
        long secondsLeft = info.expires - Instant.now().getEpochSecond();
        // Integer division truncates: 200000 seconds left gives 2 days, 50000 gives 0 and the
        // expires-today text, as does a negative value.
        long daysLeft = secondsLeft / 86400L;
        if (daysLeft < 10) {
            String msg = daysLeft <= 0 ? "Pro license expires today."
                : "Pro license expires in " + daysLeft + (daysLeft == 1 ? " day." : " days.");
            statusLabel.setText(msg);
            statusLabel.setStyle("-fx-text-fill: #e65100; -fx-font-size: 11px;");
        }
    }

    private void updateInitialStatus() {
        // Shows the first missing setup step: folders, then a mapping, then rules; when all exist
        // the status is left as is.
        OptionsConfig options = new OptionsConfig();
        String inputDir  = options.getInputDirectory().trim();
        String outputDir = options.getOutputDirectory().trim();

        if (inputDir.isEmpty() || outputDir.isEmpty()) {
            setStatus("Setup input and output directories via Options screen", false);
        } else if (MappingService.getInstance().loadAll().isEmpty()) {
            setStatus("Start with Mappings and press New button, choose your EDI file, then setup Rules", false);
        } else if (MappingService.getInstance().loadRules().isEmpty()) {
            setStatus("Setup Rules to run specific mappings based on input file contents", false);
        }
    }

    /**
     * Posts through Platform.runLater, so any thread may call it; messages appear in the order
     * they were posted and the last one stays.
     */
    private void setStatus(String msg, boolean isError) {
        Platform.runLater(() -> {
            statusLabel.setText(msg);
            statusLabel.setStyle(isError ? "-fx-text-fill: #ff6b6b; -fx-font-size: 11px;"
                                         : "-fx-text-fill: #aaaaaa; -fx-font-size: 11px;");
        });
    }

    private void showLimitWarning(boolean inBatch) {
        // inBatch selects the rows-per-file wording used after a batch.
        String msg = "Basic license limit reached—CSV output truncated to 500"
                   + (inBatch ? " rows per file. " : " row. ")
                   + "Upgrade to Pro for unlimited translations.";
        Platform.runLater(() -> {
            limitWarningLabel.setText(msg);
            limitWarningLabel.setVisible(true);
            limitWarningLabel.setManaged(true);
        });
    }

    @FXML
    private void onFileNew() {
        // Assigned inside the try; a load failure returns before it is read.
        NewMappingController dialogCtrl;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("NewMappingView.fxml"));
            Parent root = loader.load();
            dialogCtrl = loader.getController();

            Stage stage = new Stage();
            stage.setTitle("New Mapping");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.showAndWait();
        } catch (Exception e) {
            log.error("Failed to load New Mapping dialog", e);
            setStatus("Error loading New Mapping dialog.", true);
            return;
        }

        // A null release means the dialog was cancelled.
        if (dialogCtrl.getSelectedRelease() == null) return; // cancelled
        loadStandardMapping(dialogCtrl.getSelectedRelease(), dialogCtrl.getSelectedTsNum());
    }

    /** Loads the X12 standard structure for the selected release/transaction set. */
    private void loadStandardMapping(String tsRelease, String tsNum) {
        // Both values are required; a null aborts with a status message.
        if (tsRelease == null || tsNum == null) {
            setStatus("No release or transaction set selected.", true);
            return;
        }
        // Same reset as runTask; lastFile is cleared too, since no file backs a standard
        // structure.
        mappingsCombo.setValue(null);
        currentMappingName = null;
        mappingModified    = false;
        lastFile           = null;
        sourceMappingFile  = "";
        showSaveButtons(false);
        allErrors.clear();
        outputItems.clear();
        csvLineNames.clear();
        TreeItem<SegmentTreeItem> emptyRoot = new TreeItem<>(
                new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
        segmentTree.setRoot(emptyRoot);
        progressBar.setProgress(-1.0);
        browseButton.setDisable(true);
        setStatus("Loading standard " + tsRelease + " / " + tsNum + "…", false);

        Task<TreeItem<SegmentTreeItem>> task = new Task<>() {
            @Override protected TreeItem<SegmentTreeItem> call() {
                // Builds the tree from the stored standard for the release and transaction set.
                return new EdiStructureLoader().buildStandardTree(tsRelease, tsNum);
            }
            @Override protected void succeeded() {
                progressBar.setProgress(0);
                browseButton.setDisable(false);
                // No file was read, so raw segments are empty and the separators fall back to
                // tilde, asterisk and colon.
                parsedRawSegments = new ArrayList<>();
                parsedSegSep      = "~";
                parsedElemSep     = '*';
                parsedSubElemSep  = ':';
                currentTsRelease    = tsRelease;
                currentTsNum        = tsNum;
                // Standard loads carry no sender or receiver; buildMappingEntry saves them as
                // empty strings.
                currentSenderId     = null;
                currentReceiverId   = null;
                TreeItem<SegmentTreeItem> root = getValue();
                segmentTree.setRoot(root);
                clearReqValues(root);
                attachSelectionListeners(root);
                rebuildCsvLineTree();
                int count = root.getChildren().size();
                updateMappingButtons();
                setStatus("Loaded standard " + tsRelease + " / " + tsNum + " — " + count +
                        " segment(s).", false);
            }
            @Override protected void failed() {
                progressBar.setProgress(0);
                browseButton.setDisable(false);
                Throwable ex = getException();
                setStatus("Error: " + (ex != null ? ex.getMessage() : "unknown"), true);
                log.error("Standard mapping load failed", ex);
            }
        };
        Thread t = new Thread(task, "standard-mapping-worker");
        t.setDaemon(true);
        DatabaseManager.getInstance().trackThread(t);
        t.start();
    }

    @FXML
    private void onFileSave() {
        // A named mapping is saved in place; an unnamed one goes through Save As.
        if (currentMappingName != null && !currentMappingName.isBlank()) {
            try {
                MappingEntry entry = buildMappingEntry(currentMappingName);
                MappingService.getInstance().saveMapping(entry);
                // Reloading the combo and selecting the name loads the saved entry back into the
                // tree, so the screen shows what was stored.
                loadMappingsCombo();
                selectMappingInCombo(currentMappingName);
                mappingModified = false;
                showSaveButtons(false);
                setStatus("Mapping \"" + currentMappingName + "\" saved.", false);
            } catch (Exception e) {
                log.error("Failed to save mapping", e);
                setStatus("Error saving mapping: " + e.getMessage(), true);
            }
        } else {
            onFileSaveAs();
        }
    }

    @FXML
    private void onFileSaveAs() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("SaveAsMappingView.fxml"));
            Parent root = loader.load();
            SaveAsMappingController dialogCtrl = loader.getController();
            // The dialog opens with a name built from the release and transaction set.
            dialogCtrl.setDefaultName(buildDefaultMappingName());

            Stage stage = new Stage();
            stage.setTitle("Save As Mapping");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.showAndWait();

            String mappingName = dialogCtrl.getResult();
            if (mappingName == null) return;

            // The name is set first so buildMappingEntry stores it.
            currentMappingName = mappingName;
            mappingModified    = false;
            MappingEntry entry = buildMappingEntry(mappingName);
            MappingService.getInstance().saveMapping(entry);
            loadMappingsCombo();
            // Selecting loads the saved entry back and clears mappingModified.
            selectMappingInCombo(mappingName);
            setStatus("Mapping \"" + mappingName + "\" saved.", false);
        } catch (Exception e) {
            log.error("Failed to save mapping", e);
            setStatus("Error saving mapping: " + e.getMessage(), true);
        }
    }

    /** Returns the default name for "Save As": "Map [release] [tsNum]", max 50 chars. */
    private String buildDefaultMappingName() {
        // Example: release R1 and set 850 give "Map R1 850"; with neither known, strip leaves
        // "Map". Longer names are cut to 50 characters.
        String rel = currentTsRelease != null ? currentTsRelease : "";
        String num = currentTsNum     != null ? currentTsNum     : "";
        String name = ("Map " + rel + " " + num).strip();
        if (name.length() > 50) name = name.substring(0, 50);
        return name.isEmpty() ? "Map" : name;
    }

    private MappingEntry buildMappingEntry(String mappingName) {
        MappingEntry entry = new MappingEntry();
        entry.setName(mappingName);
        // Null values are stored as empty strings.
        entry.setTsRelease(currentTsRelease != null ? currentTsRelease : "");
        entry.setTsNum(currentTsNum         != null ? currentTsNum     : "");
        entry.setSenderId(currentSenderId   != null ? currentSenderId  : "");
        entry.setReceiverId(currentReceiverId != null ? currentReceiverId : "");
        entry.setSourceFile(sourceMappingFile);
        // Output mode is saved as viewMode.
        entry.setViewMode(isOutputMode);
        entry.setSegmentSep(parsedSegSep);
        entry.setElementSep(parsedElemSep);
        entry.setSubelementSep(parsedSubElemSep);

        // Walk the tree in its current order; closing segments (SE, GE, IEA) go last
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        // Without a root the entry has no segments, output items or CSV lines.
        if (root == null) { return entry; }

        List<MappedSegment> regularSegs      = new ArrayList<>();
        List<MappedSegment> closingSegs = new ArrayList<>();

        // Only top-level rows become segments, with their elements and those elements'
        // subelements; rows nested deeper than that are not saved.
        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            SegmentTreeItem segItem = segNode.getValue();
            if (segItem == null) continue;
            String segId = segItem.getId();

            MappedSegment seg = new MappedSegment();
            seg.setId(segId); seg.setName(segItem.getName());
            seg.setQualifier(segItem.getQualifier());
            seg.setReq(segItem.getReq()); seg.setRepeat(segItem.getRepeat());
            seg.setSelected(segItem.isSelected());
            seg.setLoopLevel(segItem.getLoopLevel());
            seg.setLoopStart(segItem.isLoopStart());

            for (TreeItem<SegmentTreeItem> elemNode : segNode.getChildren()) {
                SegmentTreeItem elemItem = elemNode.getValue();
                if (elemItem == null) continue;
                MappedElement elem = new MappedElement();
                elem.setId(elemItem.getId()); elem.setName(elemItem.getName());
                elem.setQualifier(elemItem.getQualifier());
                elem.setReq(elemItem.getReq());
                elem.setSelected(elemItem.isSelected());
                elem.setMandatory(elemItem.isMandatory());
                elem.setFunction(elemItem.getFunction());
                elem.setFunctionParameters(elemItem.getFunctionParameters());

                for (TreeItem<SegmentTreeItem> subNode : elemNode.getChildren()) {
                    SegmentTreeItem subItem = subNode.getValue();
                    if (subItem == null) continue;
                    MappedSubelement sub = new MappedSubelement();
                    sub.setId(subItem.getId()); sub.setName(subItem.getName());
                    sub.setQualifier(subItem.getQualifier());
                    sub.setReq(subItem.getReq());
                    sub.setSelected(subItem.isSelected());
                    sub.setMandatory(subItem.isMandatory());
                    sub.setFunction(subItem.getFunction());
                    sub.setFunctionParameters(subItem.getFunctionParameters());
                    elem.getSubelements().add(sub);
                }
                seg.getElements().add(elem);
            }

            // Closing rows move to the end whatever their place in the tree: rows ST, BEG, SE, N1
            // are saved as ST, BEG, N1, SE.
            if ("SE".equals(segId) || "GE".equals(segId) || "IEA".equals(segId)) {
                closingSegs.add(seg);
            } else {
                regularSegs.add(seg);
            }
        }

        entry.getSegments().addAll(regularSegs);
        entry.getSegments().addAll(closingSegs);
        log.info("buildMappingEntry: {} segments, {} outputItems", entry.getSegments().size(), entry.getOutputItems().size());
        // The list is new; the items in it are the same objects outputItems holds.
        entry.setOutputItems(new ArrayList<>(outputItems));
        entry.setCsvLines(new ArrayList<>(csvLines));
        return entry;
    }

    /** Selects/deselects all children of a segment and their subelements. */
    private void propagateSelection(TreeItem<SegmentTreeItem> segNode, boolean selected) {
        // Covers the two levels below the segment. Each change fires that row's checkbox listener,
        // so onTreeCheckboxChanged adds or removes its output item.
        for (TreeItem<SegmentTreeItem> child : segNode.getChildren()) {
            child.getValue().setSelected(selected);
            if (child.getChildren() != null) {
                for (TreeItem<SegmentTreeItem> sub : child.getChildren()) {
                    sub.getValue().setSelected(selected);
                }
            }
        }
    }

    /**
     * Called when a checkbox in the tree is toggled.
     * Keeps the outputItems and csvLines lists in sync.
     */
    private void onTreeCheckboxChanged(SegmentTreeItem item) {
        // Any tick, a segment row's included, marks the mapping modified; only element and
        // subelement rows change outputItems.
        mappingModified = true;
        showSaveButtons(true);
        if (item == null) return;

        // Only synchronize element/subelement rows with outputItems and csvLines
        if (item.getRowType() != SegmentTreeItem.RowType.ELEMENT
                && item.getRowType() != SegmentTreeItem.RowType.SUBELEMENT) return;

        boolean selected = item.isSelected();
        // The same id is rebuilt from the tree whenever a row has to be matched with its output
        // item.
        String key = buildOutputItemId(item);
        MappedOutputItem existing = findOutputItemByKey(key);

        // Adds only when missing and removes only when present, so repeated events create no
        // duplicate.
        if (selected && existing == null) {
            // Checked → add to outputItems
            MappedOutputItem outItem = buildOutputItem(item);
            outputItems.add(outItem);
        } else if (!selected && existing != null) {
            // Unchecked → remove from outputItems
            outputItems.remove(existing);
        }

        // Map All and Unmap All set the flag and rebuild once themselves.
        if (!suppressCsvTreeRebuild) { rebuildCsvLineTree(); }
    }

    private String buildOutputItemId(SegmentTreeItem item) {
        // For an element row this is its segment row; for a subelement row, its composite element
        // row.
        TreeItem<SegmentTreeItem> parent = findParentElement(item);
        // The index comes from the item's own parent node, and a subelement's follows its
        // composite's index ("3.0" for the first part of element 3), so it never equals an
        // element's. It is 0 when no parent is found.
        String elemIdx = String.valueOf(parent != null ? indexOfChild(parent, item) : 0);
        if (item.getRowType() == SegmentTreeItem.RowType.SUBELEMENT && parent != null) {
            elemIdx = indexOfChild(parent.getParent(), parent.getValue()) + "." + elemIdx;
        }
        String segId = findSegmentIdForItem(item);
        TreeItem<SegmentTreeItem> segParent = findSegmentParent(item);
        String segQualifier = (segParent != null && segParent.getValue() != null
                && segParent.getValue().getQualifier() != null)
                ? segParent.getValue().getQualifier() : "";
        // Example: element 2 named Name under segment N1 with qualifier ST gives "N1|ST|2|Name";
        // its first subelement named Code gives "N1|ST|2.0|Code".
        return segId + "|" + segQualifier + "|" + elemIdx + "|" + item.getName();
    }

    private MappedOutputItem buildOutputItem(SegmentTreeItem item) {
        TreeItem<SegmentTreeItem> parent = findParentElement(item);
        // For a subelement this is its position inside the composite; the composite's own position
        // goes into parentElementIndex below.
        int elemIdx = parent != null ? indexOfChild(parent, item) : 0;
        String segId = findSegmentIdForItem(item);

        MappedOutputItem outItem = new MappedOutputItem();
        outItem.setId(buildOutputItemId(item));
        outItem.setSegmentId(segId);
        outItem.setElementIndex(elemIdx);
        outItem.setElementId(item.getId());
        outItem.setName(item.getName());
        if (item.getRowType() == SegmentTreeItem.RowType.SUBELEMENT && parent != null && parent.getValue() != null) {
            outItem.setParentElementId(parent.getValue().getId());
            // Look up the parent composite element's index (not the subelement's index)
            TreeItem<SegmentTreeItem> composite = findParentInTree(
                    segmentTree.getRoot(), parent.getValue());
            // Searching for the composite's parent gives the segment row; the composite's index
            // there is stored, or -1 if it is not found.
            outItem.setParentElementIndex(
                    composite != null ? indexOfChild(composite, parent.getValue()) : -1);
        }
        TreeItem<SegmentTreeItem> segParent = findSegmentParent(item);
        String rawQualifier = (segParent != null && segParent.getValue() != null
                && segParent.getValue().getQualifier() != null)
                ? segParent.getValue().getQualifier() : "";
        outItem.setQualifier(rawQualifier);
        // Example: qualifier ST and name Name give the field name "ST_Name"; a blank qualifier
        // gives "Name".
        String segQualifier = rawQualifier.isBlank() ? "" : rawQualifier + "_";
        outItem.setCsvFieldName(segQualifier + item.getName());
        outItem.setRowType(item.getRowType() == SegmentTreeItem.RowType.SUBELEMENT
                ? MappedOutputItem.RowType.SUBELEMENT : MappedOutputItem.RowType.ELEMENT);

        // The display uses elemIdx, so a subelement shows its position within its composite.
        String displayName = segId + " / Element " + elemIdx + " / " + item.getName();
        outItem.setDisplayName(displayName);

        return outItem;
    }

    /**
     * Linear search by id; returns the first match or null.
     */
    private MappedOutputItem findOutputItemByKey(String key) {
        for (MappedOutputItem item : outputItems) {
            if (key.equals(item.getId())) return item;
        }
        return null;
    }

    private void findAndDeselectInTree(MappedOutputItem item) {
        // Unticking fires onTreeCheckboxChanged; with the item already removed from outputItems it
        // finds nothing to remove and only rebuilds the CSV tree.
        SegmentTreeItem found = findSegmentItemForOutput(item);
        if (found != null && found.isSelected()) found.setSelected(false);
    }

    private SegmentTreeItem findSegmentItemForOutput(MappedOutputItem item) {
        // Match by output id (segment, qualifier, element index and name)
        String key = item.getId();
        // Output items hold no reference to tree rows, so the match is made by recomputing each
        // row's id.
        if (key == null || segmentTree.getRoot() == null) return null;
        return findSegmentItemByOutputId(segmentTree.getRoot(), key);
    }

    /**
     * Depth-first; the first element or subelement row whose recomputed id equals the key is
     * returned.
     */
    private SegmentTreeItem findSegmentItemByOutputId(TreeItem<SegmentTreeItem> root, String targetKey) {
        if (root == null || root.getValue() == null) return null;
        if (root.getValue().getRowType() == SegmentTreeItem.RowType.ELEMENT
                || root.getValue().getRowType() == SegmentTreeItem.RowType.SUBELEMENT) {
            String nodeKey = buildOutputItemId(root.getValue());
            if (targetKey.equals(nodeKey)) return root.getValue();
        }
        for (TreeItem<SegmentTreeItem> child : root.getChildren()) {
            SegmentTreeItem found = findSegmentItemByOutputId(child, targetKey);
            if (found != null) return found;
        }
        return null;
    }

    private TreeItem<SegmentTreeItem> findParentElement(SegmentTreeItem item) {
        return findParentInTree(segmentTree.getRoot(), item);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Tree helpers
    // ─────────────────────────────────────────────────────────────────────────

    private TreeItem<SegmentTreeItem> findParentInTree(TreeItem<SegmentTreeItem> root, SegmentTreeItem target) {
        // Compares values by identity. The hidden root holds a placeholder value, not null, so a
        // search starting there proceeds.
        if (root == null || root.getValue() == null) return null;
        for (TreeItem<SegmentTreeItem> child : root.getChildren()) {
            if (child.getValue() != null && child.getValue() == target) return root;
            TreeItem<SegmentTreeItem> found = findParentInTree(child, target);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Identity match; a missing parent, child or match gives 0, the same as a first child.
     */
    private int indexOfChild(TreeItem<SegmentTreeItem> parent, SegmentTreeItem child) {
        if (parent == null || child == null) return 0;
        for (int i = 0; i < parent.getChildren().size(); i++) {
            if (parent.getChildren().get(i).getValue() == child) return i;
        }
        return 0;
    }

    private String findSegmentIdForItem(SegmentTreeItem item) {
        TreeItem<SegmentTreeItem> segParent = findSegmentParent(item);
        // Empty when the item is not under a top-level segment row.
        return (segParent != null && segParent.getValue() != null) ? segParent.getValue().getId() : "";
    }

    private TreeItem<SegmentTreeItem> findSegmentParent(SegmentTreeItem item) {
        return findSegmentParentInTree(segmentTree.getRoot(), item);
    }

    /**
     * Looks only at the direct children of current, the top-level rows, and returns the first
     * SEGMENT row whose subtree holds target. A top-level row is not its own descendant, so for it
     * the result is null.
     */
    private TreeItem<SegmentTreeItem> findSegmentParentInTree(TreeItem<SegmentTreeItem> current, SegmentTreeItem target) {
        if (current == null || current.getValue() == null) return null;
        for (TreeItem<SegmentTreeItem> child : current.getChildren()) {
            if (child.getValue() != null && child.getValue().getRowType() == SegmentTreeItem.RowType.SEGMENT) {
                if (isDescendant(child, target)) return child;
            }
        }
        return null;
    }

    private boolean isDescendant(TreeItem<SegmentTreeItem> ancestor, SegmentTreeItem target) {
        for (TreeItem<SegmentTreeItem> child : ancestor.getChildren()) {
            if (child.getValue() == target) return true;
            if (isDescendant(child, target)) return true;
        }
        return false;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Mapping load
    // ─────────────────────────────────────────────────────────────────────────

    private void loadMappingsCombo() {
        // Names are listed in loadAll order.
        List<MappingEntry> all = MappingService.getInstance().loadAll();
        List<String> names = new ArrayList<>();
        for (MappingEntry e : all) names.add(e.getName());

        // The value is saved before setAll and restored, or set to the open mapping when it no
        // longer exists; setting a different value fires the combo's action handler, which loads
        // that mapping.
        String current = mappingsCombo.getValue();
        mappingsCombo.getItems().setAll(names);
        // Restore previous selection if it still exists, else use currentMappingName
        if (current != null && names.contains(current)) {
            mappingsCombo.setValue(current);
        } else {
            mappingsCombo.setValue(null);
            if (currentMappingName != null && names.contains(currentMappingName)) {
                mappingsCombo.setValue(currentMappingName);
            }
        }
        updateMappingButtons();
    }

    private void selectMappingInCombo(String name) {
        // Blank names are ignored.
        if (name == null || name.isBlank()) return;
        // A changed value already fires the action handler, which loads the entry; the direct load
        // below also covers the case where the value did not change.
        mappingsCombo.setValue(name);
        // Load the mapping into the tree
        List<MappingEntry> all = MappingService.getInstance().loadAll();
        for (MappingEntry entry : all) {
            if (name.equals(entry.getName())) {
                loadMappingIntoTree(entry);
                updateMappingButtons();
                return;
            }
        }
    }

    private void setupMappingsCombo() {
        // onAction loads the chosen mapping; the value listener only refreshes the buttons.
        mappingsCombo.setOnAction(event -> onMappingsComboAction(event));
        mappingsCombo.valueProperty().addListener((obs, oldVal, newVal) -> onMappingsComboChanged(obs, oldVal, newVal));
    }

    private void updateMappingButtons() {
        String selected = mappingsCombo.getValue();
        boolean hasSelection = selected != null && !selected.isBlank();
        // Delete, Rename, Separators and Export Mapping all need a combo selection.
        deleteButton.setDisable(!hasSelection);
        renameButton.setDisable(!hasSelection);
        separatorsButton.setDisable(!hasSelection);
        menuExportMapping.setDisable(!hasSelection);
        // The save state is refreshed later on the FX queue, after the caller's state changes are
        // done.
        Platform.runLater(this::updateSaveVisibility);
    }

    private void updateSegmentButtons() {
        TreeItem<SegmentTreeItem> selected = segmentTree.getSelectionModel().getSelectedItem();
        boolean hasSelection = selected != null && selected.getValue() != null;
        boolean isSegment = hasSelection && selected.getValue().getRowType() == SegmentTreeItem.RowType.SEGMENT;

        // Validate current transaction set state
        boolean noTransaction = currentTsRelease == null || currentTsRelease.isBlank()
                || currentTsNum == null || currentTsNum.isBlank()
                || segmentTree.getRoot() == null || segmentTree.getRoot().getChildren().isEmpty();

        // Delete stays off with no transaction loaded, an empty tree or no selection.
        boolean disableAll = noTransaction || !hasSelection;

        // Find the top-level segment node for the current selection
        TreeItem<SegmentTreeItem> segNode = null;
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (hasSelection && root != null) {
            // Empty-bodied loop: climbs to the row whose parent is the root.
            for (segNode = selected; segNode.getParent() != null && segNode.getParent() != root; segNode = segNode.getParent());
            // Rows outside the current root leave segNode null.
            if (segNode.getParent() != root) segNode = null;
        }

        // Envelope segments cannot be deleted
        boolean envelopeSelected = segNode != null && segNode.getValue() != null
                && SegmentTreeItem.isEnvelopeSegment(segNode.getValue().getId());
        boolean stSelected = envelopeSelected && "ST".equals(segNode.getValue().getId());

        // Edit button: disabled when no selection
        editSegmentButton.setDisable(!hasSelection);
        // Context menu: Properties enabled whenever a row is selected (even envelopes)
        treePropertiesItem.setDisable(!hasSelection);
        // Delete: disable for envelope segments
        treeDeleteSegmentItem.setDisable(disableAll || envelopeSelected);

        // Move up/down: only top-level segments can move
        boolean hasRoot = segmentTree.getRoot() != null;
        treeMoveUpItem.setDisable(!isSegment || !hasRoot);
        treeMoveDownItem.setDisable(!isSegment || !hasRoot);

        // First segment cannot move up, last cannot move down
        if (isSegment && hasRoot) {
            List<TreeItem<SegmentTreeItem>> rootChildren = segmentTree.getRoot().getChildren();
            // indexOf gives -1 for a SEGMENT row not directly under the root, which disables both.
            // Example with five rows: index 0 cannot move up and index 4 cannot move down.
            int idx = rootChildren.indexOf(selected);
            treeMoveUpItem.setDisable(idx <= 0);
            treeMoveDownItem.setDisable(idx < 0 || idx >= rootChildren.size() - 1);
        }
        // Show Mapping: enabled when element or subelement is mapped
        boolean isElemOrSub = hasSelection && (
                selected.getValue().getRowType() == SegmentTreeItem.RowType.ELEMENT
                || selected.getValue().getRowType() == SegmentTreeItem.RowType.SUBELEMENT);
        // A row counts as mapped when an output item exists under its recomputed id.
        boolean isMapped = isElemOrSub && findOutputItemByKey(buildOutputItemId(selected.getValue())) != null;
        treeShowMappingItem.setDisable(!isMapped);
    }

    private void updateSaveVisibility() {
        boolean hasTree = segmentTree.getRoot() != null
                && !segmentTree.getRoot().getChildren().isEmpty();
        // Save is allowed for a non-empty tree that either has edits or has no mapping name yet.
        // Example: a freshly parsed file can be saved at once, a loaded mapping only after an
        // edit.
        boolean canSave = hasTree
                && (mappingModified || currentMappingName == null || currentMappingName.isBlank());
        saveButton.setDisable(!canSave);
        saveButton.setStyle(canSave
                ? SAVE_BUTTON_ACTIVE_STYLE
                : SAVE_BUTTON_INACTIVE_STYLE);
        saveIcon.setIconColor(canSave ? Color.WHITE : Color.web("#888888"));
        // Synchronize File menu state with the Save button.
        menuFileSave.setDisable(!canSave);
        // Save As follows the same rule as Save.
        menuFileSaveAs.setDisable(!canSave);
    }

    private void showSaveButtons(boolean visible) {
        // Deferred to the FX queue; the state comes from mappingModified and currentMappingName at
        // the time it runs.
        Platform.runLater(() -> updateSaveVisibility());
    }

    @FXML private void onToggleViewMode() {
        // Flipping the mode counts as an edit, so Save becomes available; the mode itself is
        // stored on save.
        isOutputMode = !isOutputMode;
        if (isOutputMode) {
            viewModeButton.setText("EDI to CSV");
        } else {
            viewModeButton.setText("CSV to EDI");
        }
        viewModeButton.setStyle("-fx-font-size: 12px; -fx-padding: 3 10 3 10; -fx-background-color: #4a90d9; -fx-text-fill: white; -fx-font-weight: bold;");
        // Mark mapping as modified so Save button becomes available
        mappingModified = true;
        showSaveButtons(true);
    }

    /**
     * Syncs the button label with isOutputMode without marking the mapping modified; used when a
     * mapping is loaded.
     */
    private void updateViewModeButton() {
        if (isOutputMode) {
            viewModeButton.setText("EDI to CSV");
        } else {
            viewModeButton.setText("CSV to EDI");
        }
        viewModeButton.setStyle("-fx-font-size: 12px; -fx-padding: 3 10 3 10; -fx-background-color: #4a90d9; -fx-text-fill: white; -fx-font-weight: bold;");
    }

    @FXML private void onSaveCsvFieldNames() {
        onFileSave();
    }

    private void loadMappingIntoTree(MappingEntry entry) {
        // Replaces the whole editor state with the entry: mode, separators, tree, transaction ids,
        // source file, output items and CSV line names.
        currentMappingName = entry.getName();
        isOutputMode = entry.isViewMode();
        updateViewModeButton();
        parsedSegSep = entry.getSegmentSep();
        parsedElemSep = entry.getElementSep();
        parsedSubElemSep = entry.getSubelementSep();
        TreeItem<SegmentTreeItem> root = new TreeItem<>(
                new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
        root.setExpanded(true);
        // Segment rows open expanded and element rows folded.
        for (MappedSegment seg : entry.getSegments()) {
            SegmentTreeItem segItem = new SegmentTreeItem(
                    SegmentTreeItem.RowType.SEGMENT, seg.getId(), seg.getName(), seg.getQualifier(), seg.getReq());
            // Ticks are restored before listeners are attached, so no checkbox event fires and
            // outputItems is taken from the entry instead.
            segItem.setSelected(seg.isSelected());
            segItem.setRepeat(seg.getRepeat());
            segItem.setLoopLevel(seg.getLoopLevel());
            segItem.setLoopStart(seg.isLoopStart());
            TreeItem<SegmentTreeItem> segNode = new TreeItem<>(segItem);
            segNode.setExpanded(true);
            for (MappedElement elem : seg.getElements()) {
                SegmentTreeItem elemItem = new SegmentTreeItem(
                        SegmentTreeItem.RowType.ELEMENT, elem.getId(), elem.getName(), elem.getQualifier(), elem.getReq());
                elemItem.setSelected(elem.isSelected());
                elemItem.setMandatory(elem.isMandatory());
                elemItem.setFunction(elem.getFunction());
                elemItem.setFunctionParameters(elem.getFunctionParameters());
                TreeItem<SegmentTreeItem> elemNode = new TreeItem<>(elemItem);
                elemNode.setExpanded(false);
                for (MappedSubelement sub : elem.getSubelements()) {
                    SegmentTreeItem subItem = new SegmentTreeItem(
                            SegmentTreeItem.RowType.SUBELEMENT, sub.getId(), sub.getName(), sub.getQualifier(), sub.getReq());
                    subItem.setSelected(sub.isSelected());
                    subItem.setMandatory(sub.isMandatory());
                    subItem.setFunction(sub.getFunction());
                    subItem.setFunctionParameters(sub.getFunctionParameters());
                    elemNode.getChildren().add(new TreeItem<>(subItem));
                }
                segNode.getChildren().add(elemNode);
            }
            root.getChildren().add(segNode);
        }
        segmentTree.setRoot(root);
        segmentTree.setShowRoot(false);
        // Listeners are attached only once the tree is complete.
        attachSelectionListeners(root);
        int count = root.getChildren().size();
        currentTsRelease = entry.getTsRelease();
        currentTsNum = entry.getTsNum();
        currentSenderId = entry.getSenderId();
        currentReceiverId = entry.getReceiverId();
        sourceMappingFile = entry.getSourceFile() != null ? entry.getSourceFile() : "";

        // Restore previously saved output items
        outputItems.clear();
        if (entry.getOutputItems() != null) {
            // The saved output items are reused as they are, not rebuilt from the ticks.
            outputItems.addAll(entry.getOutputItems());
        }

        // Rebuild the right-hand CSV fields tree
        csvLineNames.clear();
        // The first rebuild produces the default lines; saved names that differ from their default
        // are then kept in csvLineNames and applied by the second rebuild. Example: a line saved
        // as "Ship To" whose segment is named Name gets "Ship To" back.
        rebuildCsvLineTree();
        // A saved line whose name is not its segment's was renamed, and keeps that name.
        for (CsvLine saved : entry.getCsvLines()) {
            // Lines are matched by id, so a saved line's id must equal the rebuilt line's id for
            // its name to return.
            csvLines.stream().filter(l -> l.getId() != null && l.getId().equals(saved.getId()) && !l.getName().equals(saved.getName()))
                    .forEach(l -> csvLineNames.put(l.getId(), saved.getName()));
        }
        rebuildCsvLineTree();
        setStatus("Loaded mapping \"" + entry.getName() + "\" — " + count + " segment(s).", false);
        // Append source mapping info if available
        if (!sourceMappingFile.isEmpty()) {
            // Both messages are queued in order, so this longer one replaces the first.
            setStatus("Loaded mapping \"" + entry.getName() + "\" — " + count
                    + " segment(s) | Mapping based on: " + sourceMappingFile, false);
        }
        // Loading leaves the mapping unmodified; when the load comes from the combo's action
        // handler, that handler restores the earlier flag afterwards.
        mappingModified = false;
        showSaveButtons(false);
    }

    private void clearReqValues(TreeItem<SegmentTreeItem> node) {
        // Only element and subelement rows are blanked.
        if (node.getValue() != null && node.getValue().getRowType() != SegmentTreeItem.RowType.SEGMENT) {
            node.getValue().setReq("");
        }
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            clearReqValues(child);
        }
    }

    private void attachSelectionListeners(TreeItem<SegmentTreeItem> root) {
        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            if (segNode.getValue() != null && segNode.getValue().getRowType() == SegmentTreeItem.RowType.SEGMENT) {
                // Top-level SEGMENT rows push their tick down to their children, and every row
                // below is hooked by collectCheckboxListeners. Each call adds new listeners, so it
                // is run once per newly built tree.
                segNode.getValue().selectedProperty().addListener((obs, oldVal, newVal) ->
                        handleSegmentSelectionChange(segNode, obs, oldVal, newVal));
            }
            collectCheckboxListeners(segNode);
        }
    }

    /**
     * Recursively attach a selection listener to every checkbox in the subtree
     * (segments, elements, subelements).
     */
    private void collectCheckboxListeners(TreeItem<SegmentTreeItem> node) {
        // A row with no value ends the walk there, and its children get no listener.
        if (node.getValue() == null) return;
        SegmentTreeItem item = node.getValue();
        // The segment row itself gets this listener too, so ticking it marks the mapping modified.
        item.selectedProperty().addListener((obs, oldVal, newVal) ->
                onSegmentCheckboxChanged(item, obs, oldVal, newVal));
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            collectCheckboxListeners(child);
        }
    }

    /**
     * Map All — select all segments after confirmation.
     */
    private void onMapAll() {
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null || root.getChildren().isEmpty()) return;

        Alert confirm = new Alert(Alert.AlertType.WARNING);
        confirm.setTitle("Map All");
        confirm.setHeaderText(null);
        confirm.setContentText("Map all segments? This will check every segment and map all EDI elements and subelements.");
        confirm.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        confirm.initOwner(mappingsCombo.getScene().getWindow());
        Optional<ButtonType> response = confirm.showAndWait();
        if (response.isEmpty() || response.get() != ButtonType.OK) return;

        // Suppresses the per-row rebuild while ticks propagate; outputItems is still updated for
        // each element and subelement row.
        suppressCsvTreeRebuild = true;
        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            if (segNode.getValue() != null && segNode.getValue().getRowType() == SegmentTreeItem.RowType.SEGMENT) {
                // Only segment rows are set here; propagateSelection ticks their children through
                // the listeners.
                segNode.getValue().setSelected(true);
            }
        }
        suppressCsvTreeRebuild = false;
        rebuildCsvLineTree();
        mappingModified = true;
        showSaveButtons(true);
        setStatus("All segments mapped.", false);
    }

    /**
     * Unmap All — clear all segment selections and remove all output items.
     */
    private void onUnmapAll() {
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null || root.getChildren().isEmpty()) return;

        Alert confirm = new Alert(Alert.AlertType.WARNING);
        confirm.setTitle("Unmap All");
        confirm.setHeaderText(null);
        confirm.setContentText("Unmap all segments? This will uncheck every segment and remove all mappings.");
        confirm.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        confirm.initOwner(mappingsCombo.getScene().getWindow());
        Optional<ButtonType> response = confirm.showAndWait();
        if (response.isEmpty() || response.get() != ButtonType.OK) return;

        suppressCsvTreeRebuild = true;
        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            if (segNode.getValue() != null && segNode.getValue().getRowType() == SegmentTreeItem.RowType.SEGMENT) {
                segNode.getValue().setSelected(false);
            }
        }
        suppressCsvTreeRebuild = false;
        // Cleared after unticking, so items whose rows are not in the tree are removed too.
        outputItems.clear();
        rebuildCsvLineTree();
        mappingModified = true;
        showSaveButtons(true);
        setStatus("All segments unmapped.", false);
    }

    /**
     * Full rebuild of the CSV Lines tree from the left-side segment tree and the
     * output items.
     *
     * Envelope segments each get their own line; a loop-start segment opens a new
     * line that the following segments share; segments before any loop get one line
     * each. Every output item becomes a field on the line of its segment, repeated
     * as many times as the segment's repeat setting. Lines without fields are hidden.
     */
    private void rebuildCsvLineTree() {
        // Both are cleared first, because every line and field object is recreated below.
        csvLines.clear();
        fieldToOutput.clear();

        // segId|qualifier -> its line.
        // Qualifier is included so segments with the same ID but different
        // qualifiers get separate lines.
        Map<String, CsvLine> segKeyToLine = new LinkedHashMap<>();
        // Keeps the repeat of the first row with each key; later rows with the same key do not
        // change it.
        Map<String, Integer> segKeyToRepeat = new LinkedHashMap<>();
        List<CsvLine> orderedLines = new ArrayList<>();

        // Line opened by the most recent loop-start segment
        CsvLine currentLine = null;
        // Created only for fields whose segment is not in the left tree
        CsvLine defaultLine = null;

        TreeItem<SegmentTreeItem> treeRoot = segmentTree.getRoot();
        if (treeRoot != null) {
            for (TreeItem<SegmentTreeItem> segNode : treeRoot.getChildren()) {
                SegmentTreeItem segItem = segNode.getValue();
                if (segItem == null) continue;

                boolean envelope = SegmentTreeItem.isEnvelopeSegment(segItem.getId());
                // Example: segment N1 with qualifier ST gives the key "N1|ST"; without a qualifier
                // it is "N1|".
                String segKey = segItem.getId() + "|" + (segItem.getQualifier() != null ? segItem.getQualifier() : "");
                // A name given to the line is kept over its segment's name.
                String segLabel = csvLineNames.getOrDefault(segKey, segItem.getName() != null && !segItem.getName().isBlank()
                        ? segItem.getName() : segItem.getId());

                CsvLine line;
                // Example: rows BEG, N1 (loop start), N3, N4 give a BEG line and one N1 line
                // shared by N1, N3 and N4. An envelope row met later gets its own line but does
                // not end the N1 line, so non-loop rows after it still join N1.
                if (envelope) {
                    // Envelope segment always gets its own fresh line
                    line = new CsvLine(segItem.getId(), segLabel);
                    orderedLines.add(line);
                } else if (segItem.isLoopStart()) {
                    // Loop start — new line shared by the following segments
                    currentLine = new CsvLine(segItem.getId(), segLabel);
                    orderedLines.add(currentLine);
                    line = currentLine;
                } else {
                    // currentLine stays set until the next loop start.
                    if (currentLine != null) {
                        line = currentLine;
                    } else {
                        // Not in a loop — one line per segment row
                        line = new CsvLine(segItem.getId(), segLabel);
                        orderedLines.add(line);
                    }
                }
                // A new line's id is the key of the row that opens it.
                if (line.getId() == null) line.setId(segKey);
                // putIfAbsent: the first row with a key owns it, so all fields for that key go to
                // that row's line.
                segKeyToLine.putIfAbsent(segKey, line);
                // Remember the segment's repeat for field multiplication
                segKeyToRepeat.putIfAbsent(segKey, segItem.getRepeat());
            }
        }

        // Each output item adds one field per repeat on its segment's line
        for (MappedOutputItem out : outputItems) {
            String segKey = out.getSegmentId() + "|" + (out.getQualifier() != null ? out.getQualifier() : "");
            CsvLine owner = segKeyToLine.get(segKey);
            if (owner == null) {
                // Orphan field — outputItem whose segment has no matching row
                // in the left tree. Only this case gets a "Header" line.
                if (defaultLine == null) {
                    // Created when the first orphan is met and added after all the segment lines.
                    defaultLine = new CsvLine("", "Header");
                    orderedLines.add(defaultLine);
                }
                owner = defaultLine;
            }
            String baseName = out.getCsvFieldName() != null && !out.getCsvFieldName().isBlank()
                    ? out.getCsvFieldName() : out.getName();
            // Orphans use repeat 1; the value passes through clampRepeat. Example: repeat 3 and
            // name Qty give fields Qty, Qty 2 and Qty 3 with occurrences 0, 1 and 2.
            int repeat = SegmentTreeItem.clampRepeat(segKeyToRepeat.getOrDefault(segKey, 1));
            for (int rep = 0; rep < repeat; rep++) {
                String fieldName = rep > 0 ? baseName + " " + (rep + 1) : baseName;
                CsvField fld = new CsvField(
                        out.getSegmentId(), out.getElementIndex(), out.getElementId(),
                        out.getParentElementId(), out.getName(), fieldName,
                        true, out.getFunction());
                fld.setParentElementIndex(out.getParentElementIndex());
                fld.setOccurrence(rep);
                owner.getFields().add(fld);
                // Only occurrence 0 links back to its output item, so Show Mapping, Delete, the
                // moves and the name and function edits reach the item only through that first
                // copy.
                if (rep == 0) {
                    fieldToOutput.put(fld, out);
                }
            }
        }

        // Only lines with at least one field are shown
        for (CsvLine line : orderedLines) {
            // Lines with no fields are dropped here, so segments with nothing mapped show no line.
            if (!line.getFields().isEmpty()) {
                csvLines.add(line);
            }
        }

        // Rebuild TreeTableView
        TreeItem<Object> root = csvLineTable.getRoot();
        if (root == null) {
            root = new TreeItem<>();
            csvLineTable.setRoot(root);
        }
        // All tree items are recreated, which drops the CSV selection.
        root.getChildren().clear();
        for (CsvLine line : csvLines) {
            TreeItem<Object> lineNode = new TreeItem<>(line);
            lineNode.setExpanded(true);
            for (CsvField field : line.getFields()) {
                lineNode.getChildren().add(new TreeItem<>(field));
            }
            root.getChildren().add(lineNode);
        }
    }

    private MappedOutputItem findOutputItemForField(CsvField field) {
        // Identity lookup; repeat copies and fields from an earlier build give null.
        return field != null ? fieldToOutput.get(field) : null;
    }

    /** Returns the field currently selected in the CSV treetable, or null if no field is selected. */
    private CsvField selectedCsvField() {
        TreeItem<Object> sel = csvLineTable.getSelectionModel().getSelectedItem();
        Object val = sel != null ? sel.getValue() : null;
        // null for line rows and when nothing is selected.
        return val instanceof CsvField f ? f : null;
    }

    /** Returns {fieldIndex, fieldCount} of {@code field} within its parent line, or {-1, 0} if orphaned. */
    private int[] fieldPositionWithinLine(CsvField field) {
        if (field == null) return new int[]{-1, 0};
        for (CsvLine line : csvLines) {
            // indexOf compares with the field's equals.
            int idx = line.getFields().indexOf(field);
            if (idx >= 0) return new int[]{idx, line.getFields().size()};
        }
        return new int[]{-1, 0};
    }

    /** Swaps the selected field with its neighbor in the given direction and updates the output model. */
    private void moveSelectedField(int dir) {
        // dir is -1 for up and 1 for down.
        CsvField field = selectedCsvField();
        if (field == null) return;
        CsvLine line = null;
        int idx = -1;
        for (CsvLine l : csvLines) {
            int i = l.getFields().indexOf(field);
            if (i >= 0) { line = l; idx = i; break; }
        }
        if (line == null) return;
        int target = idx + dir;
        // Example: index 2 of 5 fields moving down targets 3; index 4 moving down is out of range
        // and returns.
        if (target < 0 || target >= line.getFields().size()) return;

        CsvField other = line.getFields().get(target);

        // Reorder corresponding output items
        MappedOutputItem outA = findOutputItemForField(field);
        MappedOutputItem outB = findOutputItemForField(other);
        // Fields follow outputItems order, so swapping the two items swaps the fields. Example:
        // items a on N1, b on REF and c on N1 with c moved up become c, b, a, and the N1 line
        // shows c before a.
        if (outA != null && outB != null) {
            int ia = outputItems.indexOf(outA);
            int ib = outputItems.indexOf(outB);
            if (ia >= 0 && ib >= 0) {
                outputItems.set(ia, outB);
                outputItems.set(ib, outA);
            }
        }

        mappingModified = true;
        showSaveButtons(true);
        // Rebuilding replaces the tree items and the fields, which drops the selection. The moved
        // field is selected again by value.
        rebuildCsvLineTree();
        reselectField(field);
    }

    /** Navigates to the output tree row that this CSV field maps to. */
    private void onCsvShowMapping() {
        CsvField field = selectedCsvField();
        if (field == null) return;
        MappedOutputItem out = findOutputItemForField(field);
        if (out == null) return;

        // Find the segment tree item for this output
        SegmentTreeItem target = findSegmentItemForOutput(out);
        // The tree row is found by recomputed id, then its tree item by identity.
        TreeItem<SegmentTreeItem> node = findTreeNodeByValue(target);
        if (node != null) {
            segmentTree.getSelectionModel().select(node);
            // Ancestors are expanded so the row can be scrolled into view.
            revealSegmentNode(node);
        }
    }

    /** Opens inline edit on the selected CSV line or field name. */
    private void onCsvEditName() {
        TreeItem<Object> selected = csvLineTable.getSelectionModel().getSelectedItem();
        if (selected == null || selected.getValue() == null) return;

        Object val = selected.getValue();
        // Line rows edit the Line name column, field rows the Field name column.
        TreeTableColumn<Object, String> col = (val instanceof CsvLine)
                ? (TreeTableColumn<Object, String>) csvLineTable.getColumns().get(0)
                : (TreeTableColumn<Object, String>) csvLineTable.getColumns().get(1);
        // Editing needs the row number, counted over the rows shown.
        int visualRow = findCsvVisualRow(selected);
        if (visualRow >= 0) {
            csvLineTable.edit(visualRow, col);
        }
    }

    /** Returns the visual row index of an item in the CSV treetable, or -1 if not found. */
    private int findCsvVisualRow(TreeItem<Object> target) {
        TreeItem<Object> root = csvLineTable.getRoot();
        if (root == null || target == null) return -1;
        return findCsvVisualRow(root, target, 0);
    }

    /**
     * Example: line L1 (expanded, fields f1 and f2) and line L2 give L1 = 0, f1 = 1, f2 = 2, L2 =
     * 3; for L2 the search adds the two fields of L1 and then 1 for L1 itself.
     */
    private int findCsvVisualRow(TreeItem<Object> parent, TreeItem<Object> target, int currentRow) {
        for (TreeItem<Object> child : parent.getChildren()) {
            if (child == target) return currentRow;
            if (child.isExpanded()) {
                int result = findCsvVisualRow(child, target, currentRow + 1);
                if (result != -1) return result;
                currentRow += countCsvDescendants(child);
            }
            currentRow++;
        }
        return -1;
    }

    /**
     * Counts every row below node whether expanded or not; field rows have no children, so for a
     * line this is its field count.
     */
    private int countCsvDescendants(TreeItem<Object> node) {
        int count = 0;
        for (TreeItem<Object> child : node.getChildren()) {
            count += 1 + countCsvDescendants(child);
        }
        return count;
    }

    /** Navigates to the CSV field that maps to the selected output element. */
    private void onTreeShowMapping() {
        TreeItem<SegmentTreeItem> selected = segmentTree.getSelectionModel().getSelectedItem();
        if (selected == null || selected.getValue() == null) return;
        SegmentTreeItem item = selected.getValue();
        if (item.getRowType() != SegmentTreeItem.RowType.ELEMENT
                && item.getRowType() != SegmentTreeItem.RowType.SUBELEMENT) return;

        // Only rows with an output item under their recomputed id have a field to show.
        MappedOutputItem out = findOutputItemByKey(buildOutputItemId(item));
        if (out == null) return;

        TreeItem<Object> fieldNode = findCsvNodeForOutput(out);
        if (fieldNode != null) {
            TreeItem<Object> lineNode = fieldNode.getParent();
            // The line is opened so the field row is shown and can be selected.
            if (lineNode != null) lineNode.setExpanded(true);
            csvLineTable.getSelectionModel().select(fieldNode);
            // Deferred so the scroll runs after the expanded line has been laid out.
            Platform.runLater(() -> scrollToRow(csvLineTable, fieldNode));
        }
    }

    /** Expands ancestors of the node and schedules a scroll into view. */
    private void revealSegmentNode(TreeItem<SegmentTreeItem> node) {
        // Every ancestor, up to the hidden root, is opened.
        for (TreeItem<SegmentTreeItem> ancestor = node.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
            ancestor.setExpanded(true);
        }
        Platform.runLater(() -> scrollToRow(segmentTree, node));
    }

    /** Scrolls a TreeTableView so that the given node is visible. */
    private static <T> void scrollToRow(TreeTableView<T> tree, TreeItem<T> node) {
        // getRow gives -1 when the item is not shown; then no scroll happens.
        int row = tree.getRow(node);
        if (row >= 0) tree.scrollTo(row);
    }

    /** Finds a tree item by its value. */
    private TreeItem<SegmentTreeItem> findTreeNodeByValue(SegmentTreeItem value) {
        if (value == null || segmentTree.getRoot() == null) return null;
        return findTreeNodeIn(segmentTree.getRoot(), value);
    }

    private TreeItem<SegmentTreeItem> findTreeNodeIn(TreeItem<SegmentTreeItem> node, SegmentTreeItem value) {
        // Identity comparison, depth-first from node.
        if (node.getValue() == value) return node;
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            TreeItem<SegmentTreeItem> found = findTreeNodeIn(child, value);
            if (found != null) return found;
        }
        return null;
    }

    /** Finds the CSV field tree node whose mapping lookup resolves to the given output item. */
    private TreeItem<Object> findCsvNodeForOutput(MappedOutputItem out) {
        TreeItem<Object> root = csvLineTable.getRoot();
        if (root == null) return null;
        for (TreeItem<Object> lineNode : root.getChildren()) {
            for (TreeItem<Object> fieldNode : lineNode.getChildren()) {
                // Only first-occurrence fields are in fieldToOutput, so a repeated field never
                // matches.
                if (fieldToOutput.get(fieldNode.getValue()) == out) return fieldNode;
            }
        }
        return null;
    }

    /** Re-selects a specific field in the CSV tree. */
    private void reselectField(CsvField field) {
        TreeItem<Object> root = csvLineTable.getRoot();
        if (root == null) return;
        for (TreeItem<Object> lineNode : root.getChildren()) {
            for (TreeItem<Object> fieldNode : lineNode.getChildren()) {
                // equals, not identity, because rebuildCsvLineTree has created new field objects.
                if (field.equals(fieldNode.getValue())) {
                    csvLineTable.getSelectionModel().select(fieldNode);
                    return;
                }
            }
        }
    }

    // --- Segment Checkbox Listener ---
    private void onSegmentCheckboxChanged(SegmentTreeItem item,
                                          ObservableValue<? extends Boolean> obs, Boolean oldVal, Boolean newVal) {
        onTreeCheckboxChanged(item);
    }

    // --- Segment Selection Listener ---
    private void handleSegmentSelectionChange(TreeItem<SegmentTreeItem> segNode,
                                                       ObservableValue<? extends Boolean> obs, Boolean oldVal, Boolean newVal) {
        // newVal is unboxed; the listener is registered only on segment rows.
        propagateSelection(segNode, newVal);
    }

    // --- Mapping Combo ---
    private void onMappingsComboChanged(
            ObservableValue<? extends String> obs, String oldVal, String newVal) {
        updateMappingButtons();
    }

    private void onMappingsComboAction(ActionEvent event) {
        String selected = mappingsCombo.getValue();
        // A cleared combo drops the source file name and changes only the buttons; the tree stays
        // as it is.
        if (selected == null || selected.isBlank()) {
            sourceMappingFile = "";
            updateMappingButtons();
            return;
        }
        List<MappingEntry> all = MappingService.getInstance().loadAll();
        for (MappingEntry entry : all) {
            if (selected.equals(entry.getName())) {
                // The earlier edit flag is restored after loading, so Save and the close prompt
                // still reflect edits made before switching.
                boolean wasModified = mappingModified;
                loadMappingIntoTree(entry);
                mappingModified = wasModified;
                updateMappingButtons();
                return;
            }
        }
    }

    private void onLicenseWindowClosed(WindowEvent e) {
        updateWindowTitle();
    }

    // --- Helper methods ---

    private static void closeWarningsWindow(TextArea area, ActionEvent e) {
        // Found through the text area's scene; null if that scene has no window.
        Stage stage = (Stage) area.getScene().getWindow();
        if (stage != null) {
            stage.close();
        }
    }

    private void copyWarnings(TextArea area, ActionEvent e) {
        // TextArea.copy copies the selection only, so the whole text is selected first.
        area.selectAll();
        area.copy();
        setStatus("Warnings copied to clipboard.", false);
    }

    private TableCell<TranslationHistoryItem, String> createWarningsCell(
            TableColumn<TranslationHistoryItem, String> col) {
        return new TableCell<>() {
            // One HBox per cell, refilled on each update.
            private final HBox box = new HBox(6);

            @Override
            protected void updateItem(String warnings, boolean empty) {
                super.updateItem(warnings, empty);
                // Blank for empty rows and for rows without a history item.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                if (warnings == null || warnings.isBlank()) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                String text = warnings.strip();
                // Line endings are normalised before counting. Example: two warnings separated by
                // CR LF count as 2 warning(s).
                String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
                String count = lines.length + " warning(s)";
                Label countLabel = new Label(count);
                countLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #b35900; -fx-font-weight: bold;");
                FontIcon eyeIcon = new FontIcon(FontAwesomeSolid.EYE);
                eyeIcon.setIconSize(13);
                Button viewButton = new Button();
                viewButton.setGraphic(eyeIcon);
                viewButton.setStyle("-fx-background-color: transparent; -fx-border-width: 0; -fx-padding: 0; -fx-cursor: hand;");
                viewButton.setOnAction(e -> onViewWarningsClicked(e));
                box.getChildren().setAll(countLabel, viewButton);
                box.setAlignment(Pos.CENTER_LEFT);
                setGraphic(box);
                setText(null);
            }

            private void onViewWarningsClicked(ActionEvent event) {
                // Takes the row's item at click time, so the dialog shows the row this cell is
                // bound to at that moment.
                TranslationHistoryItem item = getTableRow().getItem();
                onShowWarnings(item);
            }
        };
    }

    private static ObservableValue<String> warningsCellValue(TableColumn.CellDataFeatures<TranslationHistoryItem, String> p) {
        // Null warnings give an empty string, which createWarningsCell leaves blank.
        return new SimpleStringProperty(p.getValue().getWarnings() == null ? "" : p.getValue().getWarnings());
    }

    private static ObservableValue<Integer> totalRowsCellValue(TableColumn.CellDataFeatures<TranslationHistoryItem, Integer> p) {
        // asObject adapts the IntegerProperty to the column's Integer type.
        return new SimpleIntegerProperty(p.getValue().getTotalRows()).asObject();
    }

    private static ObservableValue<String> mappingNameCellValue(TableColumn.CellDataFeatures<TranslationHistoryItem, String> p) {
        return new SimpleStringProperty(p.getValue().getMappingName());
    }

    private static ObservableValue<String> outputFileCellValue(TableColumn.CellDataFeatures<TranslationHistoryItem, String> p) {
        return new SimpleStringProperty(p.getValue().getOutputFile());
    }

    private static ObservableValue<String> inputFileCellValue(TableColumn.CellDataFeatures<TranslationHistoryItem, String> p) {
        return new SimpleStringProperty(p.getValue().getInputFile());
    }

    private void onHistoryMenuShowing(WindowEvent event) {
        updateHistoryButtons();
    }

    private void onShowWarningsAction(ActionEvent e) {
        TranslationHistoryItem item = translationHistoryTable.getSelectionModel().getSelectedItem();
        if (item != null) {
            onShowWarnings(item);
        }
    }

    private void onClearHistoryAction(ActionEvent e) {
        onClearHistory();
    }

    private void onShowOptionsAction(ActionEvent e) {
        onShowOptions();
    }

    private void onShowRulesAction(ActionEvent e) {
        onShowRules();
    }

    private void onTranslateAction(ActionEvent e) {
        onTranslate();
    }


    // --- Segment Click ---
    private void handleNodeSelectionChange(TreeItem<SegmentTreeItem> segNode,
                                                    ObservableValue<? extends Boolean> obs, Boolean oldVal, Boolean newVal) {
        // Registered by attachNodeSelectionListeners for rows added or cloned after a load; it
        // does the same push-down as handleSegmentSelectionChange.
        propagateSelection(segNode, newVal);
    }

    private void onSegmentTreeDoubleClick(MouseEvent e) {
        // Only double-clicks are handled; single clicks pass through to the tree.
        if (e.getClickCount() != 2) return;
        EventTarget target = e.getTarget();
        TreeTableCell<SegmentTreeItem, ?> cell = null;
        Node node = target instanceof Node n ? n : null;
        // Climbs from the clicked node to the cell that holds it.
        while (node != null && !(node instanceof TreeTableCell)) {
            node = node.getParent();
        }
        if (node instanceof TreeTableCell<?, ?> tc) {
            cell = (TreeTableCell<SegmentTreeItem, ?>) tc;
        }
        if (cell != null && cell.getTreeTableRow() != null && cell.getTreeTableRow().getTreeItem() != null) {
            SegmentTreeItem item = cell.getTreeTableRow().getTreeItem().getValue();
            if (item != null) {
                boolean isRepeatColumn = cell instanceof SegmentRepeatCell;
                // A double-click on a segment row's repeat cell opens the spinner; any other cell
                // starts name editing on the selected row.
                if (isRepeatColumn && item.getRowType() == SegmentTreeItem.RowType.SEGMENT) {
                    // Consumed in every double-click case, so the tree's own double-click handling
                    // does not run.
                    e.consume();
                    segmentTree.edit(cell.getTreeTableRow().getIndex(), treeRepeatCol);
                } else {
                    e.consume();
                    // The mouse press has already selected this row, so onStartNameEdit edits the
                    // row that was clicked.
                    onStartNameEdit();
                }
            } else {
                e.consume();
            }
        } else {
            e.consume();
        }
    }

    private void onSegmentSelectionChanged(ObservableValue<? extends TreeItem> obs,
                                                    TreeItem oldVal, TreeItem newVal) {
        updateSegmentButtons();
    }

    private void onSegmentMenuShowing(WindowEvent event) {
        updateSegmentButtons();
    }

    private void onUnmapAllAction(ActionEvent event) {
        onUnmapAll();
    }

    private void onMapAllAction(ActionEvent event) {
        onMapAll();
    }

    private void onTreeShowMappingAction(ActionEvent event) {
        onTreeShowMapping();
    }

    private void onTreeMoveDownAction(ActionEvent event) {
        onTreeMoveDown();
    }

    private void onTreeMoveUpAction(ActionEvent event) {
        onTreeMoveUp();
    }

    private void onStartNameEditAction(ActionEvent event) {
        onStartNameEdit();
    }

    private void onStartNameEditFromMenu(ActionEvent event) {
        onStartNameEdit();
    }

    // ── Tree: Fold / Unfold ──────────────────────────────────────────────────
    private void unfoldAllAction(ActionEvent event) {
        unfoldAllSegments();
    }

    private void foldAllAction(ActionEvent event) {
        foldAllSegments();
    }

    private void onDeleteSegmentAction(ActionEvent event) {
        onDeleteSegment();
    }

    private void onCsvTableMouseClicked(TreeTableColumn colFieldName, TreeTableColumn colFunction, MouseEvent e) {
        // Only the primary button; a click already consumed by a cell is left alone.
        if (e.getButton() != MouseButton.PRIMARY) return;
        if (e.isConsumed()) return;
        if (e.getClickCount() == 2) {
            // Double-click: start inline edit on CSV Field or its Function cell.
            EventTarget target = e.getTarget();
            TreeTableCell<Object, ?> cell = null;
            Node node = target instanceof Node n ? n : null;
            while (node != null && !(node instanceof TreeTableCell)) {
                node = node.getParent();
            }
            if (node instanceof TreeTableCell<?, ?> tc) {
                cell = (TreeTableCell<Object, ?>) tc;
            }
            // Inline editing starts only for field rows in the Field name or Function column.
            if (cell != null && cell.getTreeTableRow() != null
                    && cell.getTreeTableRow().getTreeItem() != null
                    && cell.getTreeTableRow().getTreeItem().getValue() instanceof CsvField
                    && (cell.getTableColumn() == colFieldName || cell.getTableColumn() == colFunction)) {
                e.consume();
                // Editing starts on the clicked row's index and column.
                csvLineTable.edit(cell.getTreeTableRow().getIndex(), cell.getTableColumn());
                return;
            }
        }
        // A single click on a line that has fields toggles its expansion.
        if (e.getClickCount() != 1) return;
        TreeItem<Object> selected = csvLineTable.getSelectionModel().getSelectedItem();
        if (selected != null && selected.getValue() instanceof CsvLine && !selected.isLeaf()) {
            selected.setExpanded(!selected.isExpanded());
        }
    }

    private void onCsvSelectionChanged(
            ObservableValue<? extends TreeItem<Object>> obs, TreeItem<Object> oldVal, TreeItem<Object> newVal) {
        // Reads the selection model rather than newVal; both give the same item.
        TreeItem<Object> sel = csvLineTable.getSelectionModel().getSelectedItem();
        Object val = sel != null ? sel.getValue() : null;
        boolean hasItem = val instanceof CsvLine || val instanceof CsvField;
        CsvField field = selectedCsvField();
        boolean isField = field != null;
        int[] pos = fieldPositionWithinLine(field);

        moveUpItem.setDisable(!isField || pos[0] <= 0);
        // Example with three fields: index 0 cannot move up and index 2 cannot move down, since 2
        // >= 3 - 1.
        moveDownItem.setDisable(!isField || pos[0] < 0 || pos[0] >= pos[1] - 1);
        deleteItem.setDisable(!isField);
        showMappingCsvItem.setDisable(!isField);
        // Edit works for both line and field rows; the other items need a field.
        editCsvButton.setDisable(!hasItem);
        editCsvNameItem.setDisable(!hasItem);
    }

    private void onCsvEditNameFromMenu(ActionEvent e) {
        onCsvEditName();
    }

    private void onCsvEditNameAction(ActionEvent e) {
        onCsvEditName();
    }

    private void onSaveMenuShowing(WindowEvent e) {
        boolean hasTree = segmentTree.getRoot() != null && !segmentTree.getRoot().getChildren().isEmpty();
        // Disabled with no tree, or for a named mapping that has no edits.
        saveAllContextItem.setDisable(!hasTree || (!mappingModified && currentMappingName != null));
    }

    private void onSaveCsvFieldNamesAction(ActionEvent e) {
        onSaveCsvFieldNames();
    }

    private void onCsvShowMappingAction(ActionEvent e) {
        onCsvShowMapping();
    }

    private void onCsvRemoveMappingAction(ActionEvent e) {
        CsvField field = selectedCsvField();
        if (field != null) {
            // The item is removed first, so unticking its row afterwards finds nothing more to
            // remove.
            MappedOutputItem out = findOutputItemForField(field);
            if (out != null) {
                outputItems.remove(out);
                findAndDeselectInTree(out);
            }
            mappingModified = true;
            showSaveButtons(true);
            // Rebuilt even when the field has no item of its own, such as a repeat copy.
            rebuildCsvLineTree();
        }
    }

    private void onCsvMoveDownAction(ActionEvent e) {
        moveSelectedField(1);
    }

    private void onCsvMoveUpAction(ActionEvent e) {
        moveSelectedField(-1);
    }

    /** Commits CSV Function edits; a blank value is stored as "None". */
    private void onCsvFunctionEdited(TreeTableColumn.CellEditEvent<Object, String> event) {
        Object val = event.getRowValue() != null ? event.getRowValue().getValue() : null;
        if (val instanceof CsvField field) {
            // Blank input is stored as None; other values are stripped.
            String newFn = event.getNewValue() != null && !event.getNewValue().isBlank()
                    ? event.getNewValue().strip() : "None";
            field.setFunction(newFn);
            // Mirror onto the output item.
            MappedOutputItem out = findOutputItemForField(field);
            if (out != null) {
                // Copied to the output item because rebuildCsvLineTree takes each field's function
                // from it.
                out.setFunction(newFn);
            }
            mappingModified = true;
            showSaveButtons(true);
        }
    }

    /** Creates a cell for the Function column. */
    private TreeTableCell<Object, String> createCsvFunctionCell(TreeTableColumn<Object, String> col) {
        return new CsvFunctionCell();
    }

    private static ObservableValue<String> csvFunctionValue(
            TreeTableColumn.CellDataFeatures<Object, String> param) {
        Object val = param.getValue() != null ? param.getValue().getValue() : null;
        if (val instanceof CsvField field) {
            String fn = field.getFunction();
            // None in any letter case, blank and null all show an empty cell.
            return new SimpleStringProperty(fn != null && !fn.isBlank() && !"None".equalsIgnoreCase(fn) ? fn : "");
        }
        return new SimpleStringProperty("");
    }

    private void onOutputFieldNameEdit(TreeTableColumn.CellEditEvent<Object, String> event) {
        Object val = event.getRowValue() != null ? event.getRowValue().getValue() : null;
        if (val instanceof CsvField field) {
            // Stripped; an empty name makes the cell show the element name again, through
            // csvFieldNameValue.
            String newName = event.getNewValue() == null ? "" : event.getNewValue().strip();
            field.setCsvFieldName(newName.isEmpty() ? "" : newName);
            MappedOutputItem out = findOutputItemForField(field);
            if (out != null) {
                // Copied to the output item because the rebuild creates field names from it,
                // including the numbered names of repeat copies.
                out.setCsvFieldName(field.getCsvFieldName());
            }
            mappingModified = true;
            showSaveButtons(true);
        }
    }

    private TreeTableCell<Object, String> createCsvFieldNameCell(TreeTableColumn<Object, String> col) {
        return new CsvFieldNameCell();
    }

    private static ObservableValue<String> csvFieldNameValue(TreeTableColumn.CellDataFeatures<Object, String> param) {
        Object val = param.getValue() != null ? param.getValue().getValue() : null;
        if (val instanceof CsvField field) {
            String csvField = field.getCsvFieldName() != null && !field.getCsvFieldName().isBlank()
                    ? field.getCsvFieldName() : field.getName();
            return new SimpleStringProperty(csvField);
        }
        return new SimpleStringProperty("");
    }

    private void onOutputLineNameEdit(TreeTableColumn.CellEditEvent<Object, String> event) {
        Object val = event.getRowValue() != null ? event.getRowValue().getValue() : null;
        if (val instanceof CsvLine line) {
            String newName = event.getNewValue() == null ? "" : event.getNewValue().strip();
            line.setName(newName.isEmpty() ? "" : newName);
            // Kept by line id. An empty name is stored as well, and getOrDefault returns a stored
            // empty string rather than the default, so a cleared name is not swapped for the
            // segment name when it is looked up.
            csvLineNames.put(line.getId(), line.getName());
            mappingModified = true;
            showSaveButtons(true);
        }
    }

    private TreeTableCell<Object, String> createCsvLineNameCell(TreeTableColumn<Object, String> col) {
        return new CsvLineNameCell();
    }

    private static ObservableValue<String> csvLineNameValue(TreeTableColumn.CellDataFeatures<Object, String> param) {
        Object val = param.getValue() != null ? param.getValue().getValue() : null;
        String text = val instanceof CsvLine line ? line.getName() : "";
        return new SimpleStringProperty(text);
    }

    private static ObservableValue<String> ediIdValue(TreeTableColumn.CellDataFeatures<Object, String> param) {
        Object val = param.getValue() != null ? param.getValue().getValue() : null;
        // Line rows have no EDI id.
        String text = val instanceof CsvField field ? field.getEdiId() : "";
        return new SimpleStringProperty(text);
    }

    private TreeTableCell<SegmentTreeItem, String> createSegmentRepeatCell(TreeTableColumn<SegmentTreeItem, String> col) {
        return new SegmentRepeatCell();
    }

    private static ObservableValue<String> segmentRepeatValue(TreeTableColumn.CellDataFeatures<SegmentTreeItem, String> param) {
        SegmentTreeItem item = param.getValue() != null ? param.getValue().getValue() : null;
        // Returns the live property, so the column's default commit handler can write into it.
        return item != null ? item.repeatProperty() : null;
    }

    private void onSegmentNameEdit(TreeTableColumn.CellEditEvent<SegmentTreeItem, String> event) {
        SegmentTreeItem item = event.getRowValue() != null ? event.getRowValue().getValue() : null;
        if (item != null) {
            String oldName = item.getName();
            String newName = event.getNewValue() == null ? "" : event.getNewValue().strip();
            // A blank entry keeps the old name.
            item.nameProperty().set(newName.isEmpty() ? oldName : newName);
            if (!newName.equals(oldName)) {
                mappingModified = true;
                showSaveButtons(true);
            }
        }
    }

    private TreeTableCell<SegmentTreeItem, String> createSegmentNameCell(TreeTableColumn<SegmentTreeItem, String> col) {
        return new SegmentNameCell();
    }

    private static ObservableValue<String> segmentNameValue(TreeTableColumn.CellDataFeatures<SegmentTreeItem, String> param) {
        SegmentTreeItem item = param.getValue() != null ? param.getValue().getValue() : null;
        // The live property, so an edited name shows at once.
        return item != null ? item.nameProperty() : null;
    }

    private static ObservableValue<String> segmentIdValue(TreeTableColumn.CellDataFeatures<SegmentTreeItem, String> param) {
        SegmentTreeItem item = param.getValue() != null ? param.getValue().getValue() : null;
        // A new property per call; the id cannot be edited here.
        return item != null ? new SimpleStringProperty(item.getId()) : null;
    }

    private TreeTableCell<SegmentTreeItem, String> createSegmentLoopCell(TreeTableColumn<SegmentTreeItem, String> col) {
        return new SegmentLoopCell();
    }

    private static ObservableValue<String> segmentLoopValue(TreeTableColumn.CellDataFeatures<SegmentTreeItem, String> param) {
        SegmentTreeItem item = param.getValue() != null ? param.getValue().getValue() : null;
        return item != null ? new SimpleStringProperty(item.getId()) : null;
    }

    private static TreeTableCell<SegmentTreeItem, Boolean> createSegmentSelectedCell(
            TreeTableColumn<SegmentTreeItem, Boolean> col) {
        return new CheckBoxTreeTableCell<>();
    }

    private static ObservableValue<Boolean> segmentSelectedValue(
            TreeTableColumn.CellDataFeatures<SegmentTreeItem, Boolean> param) {
        SegmentTreeItem item = param.getValue() != null ? param.getValue().getValue() : null;
        // The live property that CheckBoxTreeTableCell binds to.
        return item != null ? item.selectedProperty() : null;
    }

    private TreeTableRow<SegmentTreeItem> createSegmentRow(TreeTableView<SegmentTreeItem> tv) {
        return new TreeTableRow<>() {
            @Override
            protected void updateItem(SegmentTreeItem item, boolean empty) {
                super.updateItem(item, empty);
                // Loop starts other than envelope segments are shaded; other rows clear the style
                // because rows are reused for different items as the tree scrolls.
                boolean loopStart = !empty && item != null
                        && item.getRowType() == SegmentTreeItem.RowType.SEGMENT
                        && item.isLoopStart()
                        && !SegmentTreeItem.isEnvelopeSegment(item.getId());
                setStyle(loopStart ? "-fx-background-color: #eeeeee;" : "");
            }
        };
    }

    private void onMainStageCloseRequest(Stage mainStage, WindowEvent event) {
        // No prompt when nothing has changed.
        if (!mappingModified) return;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        ButtonType btnSave = new ButtonType("Save", ButtonBar.ButtonData.YES);
        ButtonType btnDontSave = new ButtonType("Don't Save", ButtonBar.ButtonData.NO);
        ButtonType btnCancel = ButtonType.CANCEL;
        alert.setTitle("Unsaved Mapping");
        alert.setHeaderText(null);
        String displayName = currentMappingName != null && !currentMappingName.isBlank()
                ? currentMappingName : "unsaved mapping";
        alert.setContentText("The mapping \"" + displayName + "\" has unsaved changes. Save before closing?");
        alert.getButtonTypes().setAll(btnSave, btnDontSave, btnCancel);
        alert.initOwner(mainStage);
        Optional<ButtonType> r = alert.showAndWait();
        // An empty result, such as closing the alert, counts as Cancel and keeps the window open.
        if (r.isEmpty() || r.get() == btnCancel)
            event.consume();
        else if (r.get() == btnSave) {
            // onFileSave may open Save As; if that is cancelled mappingModified stays true and the
            // window stays open.
            onFileSave();
            if (mappingModified) event.consume();
        }
    }

    private class SegmentRepeatCell extends TreeTableCell<SegmentTreeItem, String> {
        private Spinner<Integer> spinner;

        @Override
        public void startEdit() {
            SegmentTreeItem data = getCurrentRowValue();
            // Only segment rows can be edited.
            if (data == null || data.getRowType() != SegmentTreeItem.RowType.SEGMENT) return;
            super.startEdit();
            // Range 1 to 100, step 1, starting at the current repeat.
            spinner = new Spinner<>(1, 100, data.getRepeat(), 1);
            spinner.setEditable(true);
            spinner.setPrefWidth(70);
            // Leaving the spinner commits its value.
            spinner.focusedProperty().addListener((obs, was, isNow) -> {
                if (!isNow) commitEdit(String.valueOf(spinner.getValue()));
            });
            spinner.setOnKeyPressed(e -> {
                if (e.getCode() == KeyCode.ENTER) {
                    spinner.getValueFactory().setValue(spinner.getValue());
                    commitEdit(String.valueOf(spinner.getValue()));
                } else if (e.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                }
            });
            setText(null);
            setGraphic(spinner);
            spinner.requestFocus();
        }

        @Override
        public void commitEdit(String newValue) {
            SegmentTreeItem data = getCurrentRowValue();
            // Read before the column's default commit handler writes newValue into repeatProperty.
            int before = data != null ? data.getRepeat() : 0;
            // The column's default commit handler runs here and writes the text into
            // repeatProperty.
            super.commitEdit(newValue);
            if (data == null) return;
            int parsed;
            // Non-numeric text becomes 1 before clampRepeat.
            try { parsed = Integer.parseInt(newValue == null ? "" : newValue.trim()); }
            catch (NumberFormatException e) { parsed = 1; }
            int clamped = SegmentTreeItem.clampRepeat(parsed);
            // Only a real change marks the mapping modified and rebuilds the CSV tree, which
            // repeats the segment's fields as many times as the new value.
            if (clamped != before) { data.setRepeat(clamped); mappingModified = true; showSaveButtons(true); rebuildCsvLineTree(); }
            setGraphic(null);
            // Redraws with the clamped value and drops the spinner.
            updateItem(String.valueOf(clamped), false);
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setGraphic(null);
            updateItem(getItem(), false);
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // The value shown comes from the row's item, not from the cell text.
            SegmentTreeItem data = getCurrentRowValue();
            if (empty || data == null || data.getRowType() != SegmentTreeItem.RowType.SEGMENT) {
                setText(null);
                setGraphic(null);
                setStyle("");
                return;
            }
            if (isEditing()) {
                setText(null);
                setGraphic(spinner);
                return;
            }
            setGraphic(null);
            int repeat = data.getRepeat();
            // Repeat 1 shows an empty cell; only larger values are printed.
            setText(repeat > 1 ? String.valueOf(repeat) : null);
            setStyle("-fx-font-size: 12px; -fx-font-weight: bold;");
        }

        private SegmentTreeItem getCurrentRowValue() {
            return getTreeTableRow() != null && getTreeTableRow().getTreeItem() != null
                    ? getTreeTableRow().getTreeItem().getValue() : null;
        }
    }

    private class SegmentLoopCell extends TreeTableCell<SegmentTreeItem, String> {
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            setGraphic(null);
            SegmentTreeItem data = getCurrentRowValue();
            if (empty || data == null) {
                setStyle("");
                return;
            }
            // Same loop-start test as the row shading.
            boolean loopStart = data.getRowType() == SegmentTreeItem.RowType.SEGMENT
                    && data.isLoopStart()
                    && !SegmentTreeItem.isEnvelopeSegment(data.getId());
            if (loopStart) {
                FontIcon loopIcon = new FontIcon(FontAwesomeSolid.REDO);
                loopIcon.setIconSize(13);
                loopIcon.setIconColor(Color.web("#2e7d32"));
                setGraphic(loopIcon);
            } else {
                setStyle("");
            }
        }

        private SegmentTreeItem getCurrentRowValue() {
            return getTreeTableRow() != null && getTreeTableRow().getTreeItem() != null
                    ? getTreeTableRow().getTreeItem().getValue() : null;
        }
    }

    private class CsvFunctionCell extends TreeTableCell<Object, String> {
        /**
         * The function names offered; the chosen string is stored on the field and its output item
         * unchanged.
         */
        private static final List<String> FUNCTIONS = List.of(
                "None", "Trim", "TrimStart", "TrimEnd", "UpperCase", "LowerCase");

        private ComboBox<String> combo;
        /**
         * The field the open combo belongs to, so updateItem can tell when the cell is rebound to
         * another row.
         */
        private CsvField editingField;

        @Override
        public void startEdit() {
            Object rowVal = getCurrentRowValue();
            if (!(rowVal instanceof CsvField)) return;
            super.startEdit();
            editingField = (CsvField) rowVal;
            combo = new ComboBox<>(FXCollections.observableArrayList(FUNCTIONS));
            // null shows as None.
            String current = getItem() != null && !getItem().equals("None")
                    ? getItem() : "None";
            combo.setValue(current);
            // Picking an entry commits at once.
            combo.setOnAction(e -> finishEdit());
            combo.focusedProperty().addListener((obs, was, isNow) -> {
                // Losing focus commits while the edit is still open.
                if (!isNow && isEditing()) finishEdit();
            });
            setText(null);
            setGraphic(combo);
            combo.requestFocus();
            combo.show();
        }

        private void finishEdit() {
            // commitEdit fires the column's onEditCommit, which is onCsvFunctionEdited.
            if (combo != null) commitEdit(combo.getValue());
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            if (combo != null) combo.hide();
            combo = null;
            editingField = null;
            setText(getItem());
            setGraphic(null);
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            Object rowVal = getCurrentRowValue();
            boolean isField = rowVal instanceof CsvField;
            // If the cell is rebound while editing, to an empty row, a line row or another field,
            // the pending choice is committed first.
            if (isEditing() && (empty || !isField || rowVal != editingField))
                finishEdit();
            if (empty || !isField) {
                combo = null;
                editingField = null;
                setText(null);
                setGraphic(null);
                return;
            }
            if (isEditing()) {
                if (combo != null) {
                    String current = item != null && !item.equals("None") ? item : "None";
                    combo.setValue(current);
                }
                setText(null);
                return;
            }
            setText(item);
            setGraphic(null);
        }

        private Object getCurrentRowValue() {
            return getTreeTableRow() != null && getTreeTableRow().getTreeItem() != null
                    ? getTreeTableRow().getTreeItem().getValue() : null;
        }
    }

    private class CsvFieldNameCell extends TreeTableCell<Object, String> {
        /**
         * Created on the first edit and reused; the Enter and focus listeners are attached only
         * once.
         */
        private TextField textField;

        @Override
        public void startEdit() {
            Object rowVal = getCurrentRowValue();
            if (!(rowVal instanceof CsvField)) return;
            super.startEdit();
            if (textField == null) {
                textField = new TextField(getItem() == null ? "" : getItem());
                textField.setOnAction(e -> commitEdit(textField.getText()));
                textField.focusedProperty().addListener((obs, was, isNow) -> {
                    // Losing focus commits the text, so clicking elsewhere keeps the edit.
                    if (!isNow) commitEdit(textField.getText());
                });
            } else {
                textField.setText(getItem() == null ? "" : getItem());
            }
            setText(null);
            setGraphic(textField);
            textField.selectAll();
            textField.requestFocus();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setText(getItem());
            setGraphic(null);
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            Object rowVal = getCurrentRowValue();
            // Line rows show nothing in the Field name column.
            if (empty || !(rowVal instanceof CsvField)) {
                setText(null);
                setGraphic(null);
                return;
            }
            if (isEditing()) {
                if (textField != null) textField.setText(item == null ? "" : item);
                setText(null);
                setGraphic(textField);
                return;
            }
            setText(item);
            setGraphic(null);
        }

        private Object getCurrentRowValue() {
            return getTreeTableRow() != null && getTreeTableRow().getTreeItem() != null
                    ? getTreeTableRow().getTreeItem().getValue() : null;
        }
    }

    private class CsvLineNameCell extends TreeTableCell<Object, String> {
        private TextField textField;

        @Override
        public void startEdit() {
            Object rowVal = getCurrentRowValue();
            // Only line rows can be renamed here.
            if (!(rowVal instanceof CsvLine)) return;
            super.startEdit();
            if (textField == null) {
                textField = new TextField(getItem() == null ? "" : getItem());
                textField.setOnAction(e -> commitEdit(textField.getText()));
                textField.focusedProperty().addListener((obs, was, isNow) -> {
                    if (!isNow) commitEdit(textField.getText());
                });
            } else {
                textField.setText(getItem() == null ? "" : getItem());
            }
            setText(null);
            setGraphic(textField);
            textField.selectAll();
            textField.requestFocus();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setText(getItem());
            setGraphic(null);
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            Object rowVal = getCurrentRowValue();
            if (empty || !(rowVal instanceof CsvLine)) {
                setText(null);
                setGraphic(null);
                return;
            }
            if (isEditing()) {
                if (textField != null) textField.setText(item == null ? "" : item);
                setText(null);
                setGraphic(textField);
                return;
            }
            setText(item);
            setGraphic(null);
        }

        private Object getCurrentRowValue() {
            return getTreeTableRow() != null && getTreeTableRow().getTreeItem() != null
                    ? getTreeTableRow().getTreeItem().getValue() : null;
        }
    }

    private class SegmentNameCell extends TreeTableCell<SegmentTreeItem, String> {
        private TextField textField;

        @Override
        public void startEdit() {
            // Any non-empty row can be renamed: segment, element or subelement.
            if (isEmpty()) return;
            super.startEdit();
            if (textField == null) {
                textField = new TextField();
                textField.setOnAction(e -> commitEdit(textField.getText()));
                textField.focusedProperty().addListener((obs, was, isNow) -> {
                    if (!isNow) commitEdit(textField.getText());
                });
            }
            // The text is reset from the cell item on each edit.
            textField.setText(getItem() == null ? "" : getItem());
            setText(null);
            setGraphic(textField);
            textField.selectAll();
            textField.requestFocus();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setText(getItem());
            setGraphic(null);
            // The style is reapplied after an edit, since it depends on the row type.
            applyCellStyle();
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                setStyle("");
                return;
            }
            if (isEditing()) {
                if (textField != null) textField.setText(item);
                setText(null);
                setGraphic(textField);
                return;
            }
            setText(item);
            setGraphic(null);
            applyCellStyle();
        }

        /**
         * Font by row type: elements smaller and grey, subelements smaller and italic, segments
         * bold.
         */
        private void applyCellStyle() {
            SegmentTreeItem data = getTreeTableRow() != null && getTreeTableRow().getTreeItem() != null
                    ? getTreeTableRow().getTreeItem().getValue() : null;
            if (data == null) { setStyle(""); return; }
            boolean isElem = data.getRowType() == SegmentTreeItem.RowType.ELEMENT;
            boolean isSub = data.getRowType() == SegmentTreeItem.RowType.SUBELEMENT;
            if (isElem)
                setStyle("-fx-font-size: 11px; -fx-text-fill: #444;");
            else if (isSub)
                setStyle("-fx-font-size: 10px; -fx-text-fill: #666; -fx-font-style: italic;");
            else
                setStyle("-fx-font-size: 12px; -fx-font-weight: bold;");
        }
    }
}
