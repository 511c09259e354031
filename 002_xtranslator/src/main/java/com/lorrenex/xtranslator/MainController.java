package com.lorrenex.xtranslator;
import com.lorrenex.xtranslator.config.UserSettings;
import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappedOutputItem;
import com.lorrenex.xtranslator.model.SegmentTreeItem;
import com.lorrenex.xtranslator.model.TranslationHistoryItem;
import com.lorrenex.xtranslator.model.ValidationErrorItem;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;
import org.kordamp.ikonli.javafx.FontIcon;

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

    @FXML private ProgressBar progressBar;

    @FXML private TreeTableView<SegmentTreeItem> segmentTree;

    @FXML private Button addSegmentButton;
    @FXML private Button editSegmentButton;
    @FXML private Button deleteSegmentButton;

    private MenuItem treeDeleteSegmentItem;
    private MenuItem treePropertiesItem;

    @FXML private TreeTableColumn<SegmentTreeItem, Boolean> treeCheckCol;
    @FXML private TreeTableColumn<SegmentTreeItem, String> treeLoopCol;
    @FXML private TreeTableColumn<SegmentTreeItem, String> treeIdCol;
    @FXML private TreeTableColumn<SegmentTreeItem, String> treeNameCol;

    @FXML private TreeTableColumn<SegmentTreeItem, String> treeRepeatCol;
    @FXML private TreeTableView<Object> csvLineTable;
    @FXML private Button viewModeButton;
    @FXML private Button editCsvButton;
    @FXML private FontIcon viewModeIcon;
    /**
     * Starts true, so the CSV panel opens in output mode.
     */
    private boolean isOutputMode = true;
    @FXML private TableView<TranslationHistoryItem> translationHistoryTable;

    @FXML private Label limitWarningLabel;

    // ========== Data ===========
    private final ObservableList<ValidationErrorItem> allErrors =
            FXCollections.observableArrayList();
    private final ObservableList<MappedOutputItem> outputItems =
            FXCollections.observableArrayList();
    private final ObservableList<CsvLine> csvLines =
            FXCollections.observableArrayList();
    private MenuItem moveUpItem;
    private MenuItem moveDownItem;
    private MenuItem deleteItem;
    private MenuItem saveAllContextItem;
    private MenuItem showMappingCsvItem;
    private MenuItem editCsvNameItem;

    // Segment Tree panel context menu items
    private MenuItem treeMoveUpItem;
    private MenuItem treeMoveDownItem;
    private MenuItem treeShowMappingItem;

    // Translation History table items
    private MenuItem histTranslateItem;
    private MenuItem histRulesItem;
    private MenuItem histOptionsItem;
    private MenuItem histWarningsItem;
    private MenuItem histClearItem;
    private final ObservableList<TranslationHistoryItem> historyItems =
            FXCollections.observableArrayList();

    // ========== State ===========
    private String currentMappingName = null;
    private boolean mappingModified = false;
    private File lastFile = null;

    // EDI panel state
    private TreeItem<SegmentTreeItem> parsedEdiTreeRoot = null;
    private List<String> parsedRawSegments = new ArrayList<>();
    /**
     * Default separators: segment "~", element '*', sub-element ':'. They remain in effect until
     * something parsed replaces them.
     */
    private String parsedSegSep = "~";
    private char parsedElemSep = '*';
    private char parsedSubElemSep = ':';
    private String sourceMappingFile = "";

    // Last used release and transaction set number
    private String currentTsRelease;
    private String currentTsNum;

    // Sender and Receiver ID
    private String currentSenderId;
    private String currentReceiverId;

    // User settings
    private UserSettings userSettings;
    /**
     * Public so other classes can read it; the value is a count of CSV rows, 500.
     */
    public static final int BASIC_CSV_ROW_LIMIT = 500;
    private boolean suppressCsvTreeRebuild = false;
    /**
     * Both styles share font size and padding, so switching between them changes only colour and
     * weight, not the button's size.
     */
    private static final String SAVE_BUTTON_ACTIVE_STYLE =
            "-fx-font-size: 12px; -fx-padding: 4 12 4 12; -fx-font-weight: bold; "
                    + "-fx-background-color: #4a90d9; -fx-text-fill: white;";
    private static final String SAVE_BUTTON_INACTIVE_STYLE =
            "-fx-font-size: 12px; -fx-padding: 4 12 4 12;";

    // Maps each CSV field to its mapped output item (by identity)
    private final Map<CsvField, MappedOutputItem> fieldToOutput = new IdentityHashMap<>();

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public void setupCloseHandler(Stage mainStage) {
        // Without a stage no close handler is installed, and closing the window is then not
        // intercepted.
        if (mainStage == null) {
            return;
        }

        // Intercept window close button (X)
        mainStage.setOnCloseRequest(event -> _lambda$setupCloseHandler$0(mainStage, event));
    }

    @FXML
    public void initialize() {
        setupSegmentTree();
        setupErrorTable();
        setupFilter();
        loadMappingsCombo();
        setupMappingsCombo();
        updateMappingButtons();
        setupOutputTable();
        updateSegmentButtons();
        setupTranslationHistoryTable();

        // "Shortcut" resolves to Cmd on macOS and Ctrl elsewhere.
        menuExit.setAccelerator(KeyCombination.keyCombination("Shortcut+Q"));
        menuFileNew.setAccelerator(KeyCombination.keyCombination("Shortcut+N"));
        menuFileSave.setAccelerator(KeyCombination.keyCombination("Shortcut+S"));
        menuFileSaveAs.setAccelerator(KeyCombination.keyCombination("Shortcut+Shift+S"));
        menuTranslate.setAccelerator(KeyCombination.keyCombination("Shortcut+T"));
        menuRules.setAccelerator(KeyCombination.keyCombination("Shortcut+R"));

        // Hiding alone would still reserve layout space; setManaged(false) removes the labels from
        // the status bar layout until they are shown again.
        skippedCountLabel.setVisible(false);
        skippedCountLabel.setManaged(false);
        customErrorsCountLabel.setVisible(false);
        customErrorsCountLabel.setManaged(false);

        checkLicenseExpirySoon();
        updateInitialStatus();
    }

    // ========== Table Setup ===========

    private void setupSegmentTree() {
        // A placeholder root with empty strings. It is never displayed because showRoot is false,
        // but it must stay expanded or its children disappear.
        TreeItem<SegmentTreeItem> root = new TreeItem<>(new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
        root.setExpanded(true);
        segmentTree.setRoot(root);
        segmentTree.setShowRoot(false);
        segmentTree.setEditable(true);

        segmentTree.setRowFactory(tv -> _lambda$setupSegmentTree$0(tv));

        // Checkbox column
        treeCheckCol.setCellValueFactory(param -> _lambda$setupSegmentTree$1(param));
        treeCheckCol.setCellFactory(col -> _lambda$setupSegmentTree$2(col));

        // Loop column
        treeLoopCol.setCellValueFactory(param -> _lambda$setupSegmentTree$3(param));
        treeLoopCol.setCellFactory(col -> _lambda$setupSegmentTree$4(col));

        // ID column
        treeIdCol.setCellValueFactory(param -> _lambda$setupSegmentTree$5(param));

        // Name column
        treeNameCol.setCellValueFactory(param -> _lambda$setupSegmentTree$6(param));
        treeNameCol.setEditable(true);
        treeNameCol.setCellFactory(col -> _lambda$setupSegmentTree$7(col));
        treeNameCol.setOnEditCommit(event -> _lambda$setupSegmentTree$8(event));

        // Rep column
        treeRepeatCol.setCellValueFactory(param -> _lambda$setupSegmentTree$9(param));
        treeRepeatCol.setCellFactory(col -> _lambda$setupSegmentTree$10(col));
        treeRepeatCol.setEditable(true);
    }

    private void setupErrorTable() { }

    private void setupOutputTable() {
        csvLineTable.setShowRoot(false);
        csvLineTable.setEditable(true);
        // The item type is Object, so rows of different model types can share this table, and cell
        // value factories receive untyped values.
        TreeItem<Object> root = new TreeItem<>();
        root.setExpanded(true);
        csvLineTable.setRoot(root);
        // Shown only while the root has no children.
        Label emptyPlaceholder = new Label("Right click to get context popup menu");
        emptyPlaceholder.setStyle("-fx-text-fill: #888;");
        csvLineTable.setPlaceholder(emptyPlaceholder);


        // Columns are taken by position, so the FXML must declare at least four columns in the
        // order line name, field name, EDI id, function. Reordering them there silently rebinds
        // these factories, and fewer than four throws IndexOutOfBoundsException. The casts are
        // unchecked and trust that every column is String-valued.
        TreeTableColumn<Object, String> colLineName = (TreeTableColumn<Object, String>) csvLineTable.getColumns().get(0);
        TreeTableColumn<Object, String> colFieldName = (TreeTableColumn<Object, String>) csvLineTable.getColumns().get(1);
        TreeTableColumn<Object, String> colEdiId = (TreeTableColumn<Object, String>) csvLineTable.getColumns().get(2);
        TreeTableColumn<Object, String> colFunction = (TreeTableColumn<Object, String>) csvLineTable.getColumns().get(3);

        colEdiId.setCellValueFactory(param -> _lambda$setupOutputTable$0(param));

        colLineName.setCellValueFactory(param -> _lambda$setupOutputTable$1(param));
        colLineName.setEditable(true);
        colLineName.setCellFactory(col -> _lambda$setupOutputTable$2(col));
        colLineName.setOnEditCommit(event -> _lambda$setupOutputTable$3(event));

        colFieldName.setCellValueFactory(param -> _lambda$setupOutputTable$4(param));
        colFieldName.setEditable(true);
        colFieldName.setCellFactory(col -> _lambda$setupOutputTable$5(col));
        colFieldName.setOnEditCommit(event -> _lambda$setupOutputTable$6(event));

        colFunction.setCellValueFactory(param -> _lambda$setupOutputTable$7(param));
        colFunction.setCellFactory(col -> _lambda$setupOutputTable$8(col));

        colFunction.setEditable(true);
        colFunction.setOnEditCommit(event -> _lambda$setupOutputTable$9(event));

        // Create context menu for CSV table
        ContextMenu contextMenu = new ContextMenu();
        moveUpItem = new MenuItem("Move Up");
        moveDownItem = new MenuItem("Move Down");
        deleteItem = new MenuItem("Delete");

        // The CSV context actions start disabled before any row is selected.
        moveUpItem.setDisable(true);
        moveDownItem.setDisable(true);
        deleteItem.setDisable(true);

        moveUpItem.setOnAction(event -> _lambda$setupOutputTable$10(event));
        moveDownItem.setOnAction(event -> _lambda$setupOutputTable$11(event));
        deleteItem.setOnAction(event -> _lambda$setupOutputTable$12(event));

        showMappingCsvItem = new MenuItem("Show Mapping");
        showMappingCsvItem.setDisable(true);
        showMappingCsvItem.setOnAction(event -> _lambda$setupOutputTable$13(event));
        // Resulting menu order: Show Mapping | Save All | Move Up, Move Down | Delete | Edit Name,
        // each group split by a separator. The onShowing handler is attached mid-sequence, but
        // that does not affect item order.
        contextMenu.getItems().addAll(showMappingCsvItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        saveAllContextItem = new MenuItem("Save All");

        saveAllContextItem.setOnAction(event -> _lambda$setupOutputTable$14(event));
        contextMenu.getItems().addAll(saveAllContextItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        contextMenu.setOnShowing(event -> _lambda$setupOutputTable$15(event));

        contextMenu.getItems().addAll(moveUpItem, moveDownItem);
        contextMenu.getItems().add(new SeparatorMenuItem());
        contextMenu.getItems().addAll(deleteItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        editCsvNameItem = new MenuItem("Edit Name");
        editCsvNameItem.setDisable(true);
        editCsvNameItem.setOnAction(event -> _lambda$setupOutputTable$16(event));
        contextMenu.getItems().addAll(editCsvNameItem);

        editCsvButton.setOnAction(event -> _lambda$setupOutputTable$17(event));

        csvLineTable.setContextMenu(contextMenu);

        csvLineTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> _lambda$setupOutputTable$18(obs, oldVal, newVal));

        csvLineTable.addEventHandler(MouseEvent.MOUSE_CLICKED,
                e -> _lambda$setupOutputTable$19(colFieldName, colFunction, e));

        // Tree context menu
        ContextMenu treeContextMenu = new ContextMenu();
        treeDeleteSegmentItem = new MenuItem("Delete Segment");
        treePropertiesItem = new MenuItem("Edit Name");
        MenuItem treeFoldItem   = new MenuItem("Fold Segments");
        MenuItem treeUnfoldItem = new MenuItem("Unfold Segments");
        treeDeleteSegmentItem.setOnAction(event -> _lambda$setupOutputTable$20(event));
        treeFoldItem.setOnAction(event -> _lambda$setupOutputTable$21(event));
        treeUnfoldItem.setOnAction(event -> _lambda$setupOutputTable$22(event));
        treePropertiesItem.setOnAction(event -> _lambda$setupOutputTable$23(event));
        editSegmentButton.setOnAction(event -> _lambda$setupOutputTable$24(event));

        // Move items
        treeMoveUpItem   = new MenuItem("Move Up");
        treeMoveDownItem = new MenuItem("Move Down");
        treeMoveUpItem.setDisable(true);
        treeMoveDownItem.setDisable(true);
        treeMoveUpItem.setOnAction(event -> _lambda$setupOutputTable$25(event));
        treeMoveDownItem.setOnAction(event -> _lambda$setupOutputTable$26(event));

        treeShowMappingItem = new MenuItem("Show Mapping");
        treeShowMappingItem.setDisable(true);
        treeShowMappingItem.setOnAction(event -> _lambda$setupOutputTable$27(event));

        MenuItem treeMapAllItem   = new MenuItem("Map All");
        MenuItem treeUnmapAllItem = new MenuItem("Unmap All");
        treeMapAllItem.setOnAction(event   -> _lambda$setupOutputTable$28(event));
        treeUnmapAllItem.setOnAction(event -> _lambda$setupOutputTable$29(event));

        // Order: Show Mapping | Fold | Unfold | Map All | Unmap All | Edit Name
        treeContextMenu.getItems().addAll(
                treeShowMappingItem,
                new SeparatorMenuItem(),
                treeFoldItem, treeUnfoldItem,
                new SeparatorMenuItem(),
                treeMapAllItem, treeUnmapAllItem,
                new SeparatorMenuItem(),
                treePropertiesItem
        );

        treeContextMenu.setOnShowing(event -> _lambda$setupOutputTable$30(event));

        segmentTree.setContextMenu(treeContextMenu);

        segmentTree.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> _lambda$setupOutputTable$31(obs, oldVal, newVal));

        // Registered as a filter, so it runs in the capture phase, before the tree's own cell and
        // row handlers see the click. The CSV table at 330 uses a handler instead and sees clicks
        // only after the table has processed them.
        segmentTree.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> _lambda$setupOutputTable$32(e));
    }

    /** Fold all expanded segment nodes in the tree (collapse every level under each root child). */
    private void foldAllSegments() {
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;
        // The root is never collapsed here. It is hidden (setShowRoot(false)), and collapsing it
        // would hide every row with no visible node left to reopen it.
        for (TreeItem<SegmentTreeItem> segment : root.getChildren()) {
            for (TreeItem<SegmentTreeItem> element : segment.getChildren()) {
                // Descendants are collapsed before the segment itself, so a later single expand of
                // the segment shows only its direct children rather than restoring old open
                // sub-levels.
                collapseRecursively(element);
            }
            segment.setExpanded(false);
        }
    }

    /** Unfold all nodes in the segment tree. */
    private void unfoldAllSegments() {
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;
        // Starts at the root, which is already expanded, so every level becomes open. Recursion
        // depth equals tree depth.
        expandRecursively(root);
    }

    private static void expandRecursively(TreeItem<SegmentTreeItem> node) {
        node.setExpanded(true);
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            expandRecursively(child);
        }
    }

    /**
     * Post-order: every child is closed before its parent.
     */
    private static void collapseRecursively(TreeItem<SegmentTreeItem> node) {
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            collapseRecursively(child);
        }
        node.setExpanded(false);
    }
}
