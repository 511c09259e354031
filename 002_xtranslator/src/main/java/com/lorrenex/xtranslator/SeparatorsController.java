/*
 * Backs a dialog for choosing the segment, element and subelement separators of a MappingEntry.
 * initialize fills three combo boxes with escaped display strings such as "\t", preselects the
 * mapping's values or the defaults ~, * and :, and records the originals. onOk decodes the choices
 * into real characters, flags a change against the originals and closes the window, while onCancel
 * clears the results; callers read them through the getters.
 */
package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.model.MappingEntry;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import lombok.Getter;

public class SeparatorsController {
	
	/** Модель выбора сегмента/элемента/подэлемента. */
	@FXML private ComboBox<String> segmentSepComboBox;
	@FXML private ComboBox<String> elementSepComboBox;
	@FXML private ComboBox<String> subelementSepComboBox;
	
	/** Маппинг, содержащий текущие разделители. */
	private MappingEntry mapping;
	
	/** Результаты выбора */
	@Getter private String selectedSegmentSep;
	@Getter private char selectedElementSep;
	@Getter private char selectedSubelementSep;
	@Getter private boolean modified;
	
	/** Исходные значения, с которыми открыто окно */
	private String originalSegmentSep;
	private char originalElementSep;
	private char originalSubelementSep;
	
	/**
	 * initialize reads this only once, so the mapping must be set before the FXML loader calls
	 * initialize; set later, the dialog keeps the defaults.
	 */
	public void setMapping(MappingEntry mapping) {
		this.mapping = mapping;
	}
	
	@FXML
	private void initialize() {
		// Типовые разделители
		List<String> oneCharSeparators = List.of("~", "*", ":", "|", ",", ";", "/", "\\t", "\\n", "\\r");
		segmentSepComboBox.getItems().addAll(oneCharSeparators);
		segmentSepComboBox.getItems().addAll("\\r\\n", "~\\n", "~\\r\\n");
		// Разделитель элемента и подэлемента — один символ: пары с переводом строки только для сегментов
		elementSepComboBox.getItems().addAll(oneCharSeparators);
		subelementSepComboBox.getItems().addAll(oneCharSeparators);
		
		if (mapping != null) {
			// Запоминаем исходные значения для определения изменений
			originalSegmentSep = displayToSegmentSep(encodeSegmentSep(mapping.getSegmentSep()));
			originalElementSep = mapping.getElementSep();
			originalSubelementSep = mapping.getSubelementSep();
			
			// Установка стартовых значений
			segmentSepComboBox.setValue(encodeSegmentSep(mapping.getSegmentSep()));
			// charToDisplay escapes control chars so they match list entries, e.g. a tab becomes
			// "\t".
			elementSepComboBox.setValue(charToDisplay(mapping.getElementSep()));
			subelementSepComboBox.setValue(charToDisplay(mapping.getSubelementSep()));
		} else {
			// Установка разделителей стандартным значением
			segmentSepComboBox.setValue("~");
			elementSepComboBox.setValue("*");
			subelementSepComboBox.setValue(":");
		}
	}
	
	// ---------------------------------------------------------
	// Конвертеры для отображения (экранирование/раскодирование)
	// ---------------------------------------------------------
	
	private String charToDisplay(char sep) {
		return switch (sep) {
			case '\n' -> "\\n";
			case '\r' -> "\\r";
			case '\t' -> "\\t";
			default -> String.valueOf(sep);
		};
	}
	
	private String encodeSegmentSep(String sep) {
		if (sep == null || sep.isEmpty()) return "~";
		return sep.replace("\r", "\\r")
				.replace("\n", "\\n")
				.replace("\t", "\\t");
	}
	
	/**
	 * Конвертирует строковое представление обратно в реальную строку.
	 */
	private String displayToSegmentSep(String display) {
		// A cleared combo decodes to a single space, not to the "~" fallback used when encoding.
		if (display == null || display.isEmpty()) return " ";
		return display.replace("\\r", "\r")
				.replace("\\n", "\n")
				.replace("\\t", "\t");
	}
	
	/**
	 * Конвертирует строковое представление в char для элементов/подэлементов.
	 */
	private char displayToChar(String display) {
		if (display == null || display.isEmpty()) return ' ';
		if (display.equals("\\n")) return '\n';
		if (display.equals("\\r")) return '\r';
		if (display.equals("\\t")) return '\t';
		// Any other text keeps only its first character.
		return display.charAt(0);
	}
	
	// ---------------------------------------------------------
	// Обработчики кнопок
	// ---------------------------------------------------------
	
	@FXML
	private void onOk() {
		// With no mapping the originals stay null and 0, so OK always reports modified.
		selectedSegmentSep = displayToSegmentSep(segmentSepComboBox.getValue());
		selectedElementSep = displayToChar(elementSepComboBox.getValue());
		selectedSubelementSep = displayToChar(subelementSepComboBox.getValue());
		
		// Определяем, изменился ли хоть один разделитель
		modified = !selectedSegmentSep.equals(originalSegmentSep) ||
				selectedElementSep != originalElementSep ||
				selectedSubelementSep != originalSubelementSep;
		
		closeStage();
	}
	
	@FXML
	private void onCancel() {
		// ничего не сохраняем
		selectedSegmentSep = null;
		// Zero marks no selection for the chars; modified keeps its previous value.
		selectedElementSep = 0;
		selectedSubelementSep = 0;
		closeStage();
	}
	
	/**
	 * Закрывает вспомогательное окно.
	 */
	private void closeStage() {
		// The window is found through a combo box's scene, so this works only while the view is
		// shown.
		Stage stage = (Stage) segmentSepComboBox.getScene().getWindow();
		stage.close();
	}
}
