/*
 * Turns list-style PowerShell text output into a CommandResultTable: each property is a line with
 * a colon, and blank lines separate objects. It also reshapes such tables for registry queries.
 * parsePowerShellResults builds one row per object, joins wrapped lines onto the previous property
 * and records the __CLASS line under INTERNAL_CLASSNAME. It then expands every brace-wrapped array
 * value into one row per distinct element and passes the result to the provider's
 * addMissingColumns. Both registry methods parse with that routine, rebuild the rows and let
 * updateResultsForCorrectType choose between null, a single value and the whole table.
 */
package com.draritra.sw.providers.wmi;

import com.glide.collections.StringList;
import com.glide.util.CsvUtil;
import com.glide.util.StringUtil;
import com.draritra.sw.commands.CommandResultTableImpl;
import com.draritra.sw.commands.ObjectReferenceImpl;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.ObjectReference;
import com.draritra.sw.log.DiscoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the text output of PowerShell commands into result tables.
 */
public class WMIPowerShellResultParser  {
	/**
	 * Keys starting with this prefix are not stored under their own name; one containing "__class"
	 * is kept as INTERNAL_CLASSNAME and the rest are dropped.
	 */
	public static final String CLASS_PREFIX = "__";
	private static final String KEY_VALUE_DELIMITER = ":";
	/**
	 * Default delimiter when none is passed. String.split treats it, like any supplied delimiter,
	 * as a regular expression.
	 */
	private static final String ARRAY_DELIMITER = ","; 
	public static final String INTERNAL_CLASSNAME = "internal_classname";
	/**
	 * Supplies addMissingColumns, the last step of parsePowerShellResults.
	 */
	private WMIProviderImpl fProvider;
	private final static DiscoLog fLogger = DiscoLog.getLogger(WMIPowerShellResultParser.class);
	
	
	public WMIPowerShellResultParser(WMIProviderImpl provider)
	{
		this.fProvider = provider;
	}
	
	
	public CommandResultTable parsePowerShellResults(String powerShellResults, String arrayDelimiter)
	{
		// A null or empty delimiter falls back to ",".
		if (StringUtil.nil(arrayDelimiter))
			arrayDelimiter = ARRAY_DELIMITER;
		
		CommandResultTable table = new CommandResultTableImpl(null, null);

		ObjectReference objectReference = new ObjectReferenceImpl();
		String lastKey = "";
		// Splits on both CRLF and LF line endings.
		final String[] lines = powerShellResults.split("\\r?\\n");
		for (final String line : lines) {			
			if (StringUtil.notNil(line)) {
				String key = "";
				String value = "";
				// A line starts a new property only if some colon has whitespace before it and the
				// trimmed line does not start with a colon. E.g. "Name    : disk0" starts key
				// "Name", while "Path:C:\x" or ": more" continues the previous key.
				Pattern r = Pattern.compile("\\s+" + KEY_VALUE_DELIMITER);
		        Matcher matcher = r.matcher(line); // get a matcher object	        	
				String trimedLine = line.trim();
				if (matcher.find() && !(trimedLine.startsWith(KEY_VALUE_DELIMITER)) )
				{
					// The split uses the first colon in the line, so colons inside the value stay
					// there: "Path : C:\x" gives key "Path" and value " C:\x".
					String[] splitedLine = line.split(KEY_VALUE_DELIMITER,2);

					key = splitedLine[0].replaceAll("\\s+", "");// all white spaces, tabs and line breaks were removed 
					if(splitedLine.length>1){
					value = splitedLine[1];
					}
				}
				else{
					// continuation line of the previous key
					key = lastKey;
					// Continuation text is trimmed and appended with no separator: "Desc : long"
					// followed by "   text" gives "longtext". A continuation with no earlier key
					// in the row is dropped.
					value = line.trim();
				}
				
				if (StringUtil.notNil(key)&&!key.startsWith(CLASS_PREFIX)){
					Serializable fieldValue = objectReference.getFieldValue(key);
					if (fieldValue != null)
						value = fieldValue + value;
					value = value.trim();
					objectReference.setFieldValue(key, value);
					lastKey = key;
				} else if (key.toLowerCase().contains("__class")) // class 
				{
					// The match ignores case, so "__CLASS : Win32_Disk" stores "Win32_Disk" under
					// INTERNAL_CLASSNAME; lastKey is not updated.
					objectReference.setFieldValue(INTERNAL_CLASSNAME, value.trim());
				}
			}
			else if (!objectReference.getFields().isEmpty()) {
				// A blank line closes the current object only if it holds fields, so repeated
				// blank lines produce no empty rows.
				table.add(objectReference);
				objectReference = new ObjectReferenceImpl();
				lastKey = "";
			}
		}

		// The last object is added here because the output need not end with a blank line.
		if (!objectReference.getFields().isEmpty()) {
			table.add(objectReference);
		}

		//now run through a second time checking array fields
		CommandResultTable tableCopy = new CommandResultTableImpl(null, null);

		for (ObjectReference row : table.getRows()) {
			boolean isArrayField = false;
			List<ObjectReference> expanded = new ArrayList<ObjectReference>();
			expanded.add(row);
			for (String fieldKey : row.getFields().keySet()) {
				Serializable field = row.getFields().get(fieldKey);
				String stringValue = field.toString();

				// "{}" has length 2 and stays a plain string, while "{a, b}" is treated as an
				// array.
				if (stringValue.startsWith("{") && stringValue.endsWith("}") && stringValue.length() > 2) {

					isArrayField = true;
					// Example: "{a, b}" becomes "a, b", which splits into "a" and " b". Inner "{"
					// become delimiters and "}" are removed, so "{x}{y}" becomes "x,y".
					stringValue = stringValue.replaceAll("^.|.$", "");
					stringValue = stringValue.replace("}", "");
					stringValue = stringValue.replace("{", arrayDelimiter);

					final String[] arrayValues = stringValue.split(arrayDelimiter);
					// The set removes duplicate elements and does not keep their order, so the
					// expanded rows may come out in any order.
					Set<String> UniqeSet = new HashSet<String>(Arrays.asList(arrayValues));
					List<ObjectReference> next = new ArrayList<ObjectReference>();
					// Every row built so far is crossed with each element, so a row with arrays of
					// 2 and 3 elements becomes 6 rows. If every element is blank the list becomes
					// empty and the row disappears from the result.
					for (ObjectReference base : expanded)
					for (String arrayField : UniqeSet)
						if (StringUtil.notNil(arrayField)) {
							// Each clone is built from its base row and then gets this field set
							// to one trimmed element.
							ObjectReferenceImpl clone = new ObjectReferenceImpl(base);
							clone.setFieldValue(fieldKey, arrayField.trim());
							next.add(clone);
						}
					expanded = next;

				}
			}
			if (!isArrayField)
				tableCopy.add(row);
			else
				for (ObjectReference expandedRow : expanded)
					tableCopy.add(expandedRow);

		}
		// The cast holds because tableCopy is always created as a CommandResultTableImpl.
		table = fProvider.addMissingColumns((CommandResultTableImpl) tableCopy);
	
		return table;
	}
	
	
	
	public Serializable parseRegistryValuesForNames(String[] valueNames,String powershellCommandResults)
	{
		CommandResultTable tableResults = parsePowerShellResults(powershellCommandResults, null);
		CommandResultTable resitryTableResults = new CommandResultTableImpl(null, null);
		// Each row is rebuilt field by field in field order, keeping its keys and values.
		for (int i=0; i < tableResults.getRows().size(); i++) {
			ObjectReference reference = tableResults.get(i);
			ObjectReference regReference = new ObjectReferenceImpl();
			for (int j=0; j < reference.getFieldCount(); j++) {
				
				String fieldKey = reference.getFieldKeyByOrder(j);
				Serializable fieldValue =reference.getFieldValueByOrder(j);
				regReference.setFieldValue(fieldKey, fieldValue);
			}
			resitryTableResults.add(regReference);
		}
		
		return updateResultsForCorrectType(valueNames, resitryTableResults);
	}
	
	public Serializable parseRegistryValuesForAll(String[] valueNames,String key,String powershellCommandResults)
	{
		CommandResultTable tableResults = parsePowerShellResults(powershellCommandResults, null);
		CommandResultTable resitryTableResults = new CommandResultTableImpl(null, null);
	
		for (int i=0; i < tableResults.getRows().size(); i++) {
			ObjectReference reference = tableResults.get(i);
			
			for (int j=0; j < reference.getFieldCount(); j++) {
				
				String fieldKey = reference.getFieldKeyByOrder(j);
				// The prefix checks ignore case; they drop the PowerShell path, child-name and
				// provider properties and any field starting with "sm_".
				if (!fieldKey.toLowerCase().startsWith("pspath") && !fieldKey.toLowerCase().startsWith("psparentpath") && !fieldKey.toLowerCase().startsWith("pschildname") && !fieldKey.toLowerCase().startsWith("psprovider") && !fieldKey.toLowerCase().startsWith("sm_")){
					ObjectReference regReference = new ObjectReferenceImpl();
					Serializable fieldValue =reference.getFieldValueByOrder(j);
					// Each remaining field becomes its own row; e.g. key "HKLM\Soft" and field
					// "Version: 1.2" give Data "1.2", Name "Version" and Key "HKLM\Soft\*".
					regReference.setFieldValue("Data", fieldValue);
					regReference.setFieldValue("Name", fieldKey);
					regReference.setFieldValue("Key", key + "\\*");
					resitryTableResults.add(regReference);
				}
			}
			
		}
		
		return updateResultsForCorrectType(valueNames, resitryTableResults);
	}
	
	private Serializable updateResultsForCorrectType(String[] valueNames,CommandResultTable resitryTableResults)
	{
			// Every row is logged at debug level as CSV of "field: value" pairs before the return
			// type is chosen.
			resitryTableResults.stream().forEach(r -> { 
				StringList s = new StringList();
				r.getFields().keySet().stream().forEach(f-> s.add(f + ": "+ r.getFields().get(f)));
				fLogger.debugex("Powershell registry row: " + CsvUtil.toCsv(s));
		});
		
		
	
		// return the proper type, table or readable
		if (resitryTableResults != null && resitryTableResults.getRows()!= null && resitryTableResults.getRows().size() == 0) {
				// A table with no rows yields null.
				return null;
		} 
		else if (valueNames.length == 1 && resitryTableResults.getRows().size() == 1) {
			// With exactly one requested name and one row, the bare value of that field is
			// returned, which is null if the row has no such field.
			fLogger.debugex("Powershell registry result: " +  resitryTableResults.getRows().get(0).getFieldValue(valueNames[0]));
				return resitryTableResults.getRows().get(0).getFieldValue(valueNames[0]);
		} else {
			// Otherwise, with several names or several rows, the whole table is returned.
			return resitryTableResults;
		}
	}
	
	
	
	
}
