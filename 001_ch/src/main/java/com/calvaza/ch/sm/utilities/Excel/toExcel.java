package com.calvaza.ch.sm.utilities.Excel;

import com.calvaza.ch.sm.po.TrafficRecordView;
import com.calvaza.ch.sm.utilities.TimeExchange;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Vector;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class toExcel {


	/**
	 * 执行写操作，把一行的各列值写入指定行
	 * @param sheet sheet表
	 * @param row 一行的各列值
	 * @param rowNum 行号
	 * @throws RowsExceededException
	 * @throws WriteException
	 */
	private void writeRow(WritableSheet sheet, Vector row, int rowNum)
			throws RowsExceededException, WriteException
	{
		int size = row.size();
		for (int i = 0; i < size; i++)
		{
			// Label takes the column, then the row: i is the column and rowNum the row.
			// String.valueOf writes a null value as the text "null".
			Label label = new Label(i, rowNum, String.valueOf(row.get(i)));
			sheet.addCell(label);
		}
	}

	/**
	 * 组合成用户流量记录Excel(list)
	 * @param list
	 * @param filePath 文件保存地址
	 * @param sheetName sheet表名
	 * @param columnName 列名
	 */
	public void TrafficRecord(List<TrafficRecordView> list, String filePath, String sheetName, Vector columnName)
	{
		WritableWorkbook workbook = null;
		WritableSheet sheet = null;
		// Row 0 holds the column names, so data rows start at 1.
		int rowNum = 1;
		try
		{
			workbook = Workbook.createWorkbook(new File(filePath));
			sheet = workbook.createSheet(sheetName, 0);
			writeRow(sheet, columnName, 0);
			for (int iLoop = 0; iLoop < list.size(); iLoop++)
			{
				Vector row = new Vector();
				// These eight values are matched to columnName by position, so they must stay in
				// the same order.
				row.add(list.get(iLoop).getCardNumber());
				row.add(list.get(iLoop).getUserName());
				row.add(list.get(iLoop).getIdentityName());
				row.add(list.get(iLoop).getDeviceName());
				row.add(list.get(iLoop).getGroupName());
				row.add(list.get(iLoop).getProfession());
				row.add(list.get(iLoop).getMessage());
				row.add(TimeExchange.TimestampLongToString(list.get(iLoop).getTime()));
				writeRow(sheet, row, rowNum++);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			// Writing in finally keeps the rows that were added before any exception.
			try 
			{
				workbook.write();
				workbook.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 组合成Excel(list)
	 * @param list
	 * @param filePath 文件保存地址
	 * @param sheetName sheet表名
	 * @param columnName 列名
	 */
	public void out(List<Object> list, String filePath, String sheetName, Vector columnName)
	{
		WritableWorkbook workbook = null;
		WritableSheet sheet = null;
		int rowNum = 1;
		try
		{
			workbook = Workbook.createWorkbook(new File(filePath));
			sheet = workbook.createSheet(sheetName, 0);
			writeRow(sheet, columnName, 0);
			// Fields and getters come from the first element's class only. An empty list throws
			// here, so the file then holds only the header row.
			Field[] fields = list.get(0).getClass().getDeclaredFields();
			for (int i = 0; i < list.size(); i++)
			{
				Vector row = new Vector();
				// Cells follow the order getDeclaredFields returns, so columnName has to list
				// names in that order.
				for (int ii = 0; ii < fields.length; ii++)
				{
					// A static field, such as serialVersionUID, is no column.
					if (Modifier.isStatic(fields[ii].getModifiers()))
					{
						continue;
					}
					String fieldName = fields[ii].getName();
					String firstLetter = fieldName.substring(0, 1).toUpperCase();
					// For example, field "userName" gives the getter "getUserName", boolean "open" gives "isOpen".
					String getter = (fields[ii].getType() == boolean.class ? "is" : "get") + firstLetter + fieldName.substring(1);
					Method method = list.get(0).getClass().getMethod(getter, new Class[]{});
					String value = String.valueOf(method.invoke(list.get(i), new Object[]{}));
					row.add(value);
				}
				writeRow(sheet, row, rowNum++);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				workbook.write();
				workbook.close();
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
}
