package com.quavonia.mid.probe.snmp;

import com.glide.util.MathUtil;
import com.glide.util.StringUtil;
import com.quavonia.mid.probe.snmp.api.MibManagerException;
import com.quavonia.mid.services.MIBs;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a SnmpObjectIdentifier
 *
 */
public class OID implements Comparable{

    private static final Logger fLogger = LoggerFactory.getLogger(OID.class);
    
    protected static final String DOT = ".";
    /**
     * Matches zero or a positive integer without a leading zero; makeChild uses it, so a child of
     * "05" takes the name path even on a numeric OID.
     */
    private static final Pattern NUMERIC = Pattern.compile("^(0|[1-9][0-9]*)$");
    
    /**
     * Matches a sequence of dot-separated numbers, ignoring an initial dot.
     */
    private static final Pattern NUMERIC_FORM_STRING = Pattern.compile("^(?:\\.?([0-9]+))*$");
    private static final Pattern IEEE802_ROOT_CHECK = Pattern.compile("^\\.?((1)|(iso))\\.((0)|(std))\\.((8802)|(iso8802))\\.((1)|(ieee802dot1))(\\..*)?$");
    private static final Pattern ROOT_CHECK = Pattern.compile("^\\.?((1)|(iso))\\.((3)|(org))\\.((6)|(dod))\\.((1)|(internet))(\\..*)?$");
    private static final String ROOT_OID = "1.3.6.1.";
    private static final String ROOT_OID_STRING = "iso.org.dod.internet.";
    /**
     * Name-form components; null until a name parse or a successful numeric-to-name conversion
     * fills it.
     */
    protected String[] fStrIDs;

    protected int[] fNumIDs;
    /**
     * Starts false and changes only in the conversion helpers and isValid, so it means something
     * only after one of those has run.
     */
    private boolean fValid;

    /**
     * Constructor.
     *
     * @param oid snmpOid as one long string e.g. "1.3.6.1.2.1"
     */
    public OID(String oid) {
        init(oid);
    }

    protected void init(String oid) {
        if (StringUtil.nil(oid)) {
            throw new IllegalArgumentException("Parameter oid may not be nil!");
        }
        String mungedOID = oid;
        // The leading dot is stripped only for splitting; the root checks run on the original
        // string because their patterns allow that dot.
        if (mungedOID.charAt(0) == '.') {
            mungedOID =  mungedOID.substring(1);
        }

        Matcher mat = ROOT_CHECK.matcher(oid);
        boolean prependDefaultRoot = false;
        if (!mat.matches()) {
            mat = IEEE802_ROOT_CHECK.matcher(oid);
        }
        if (!mat.matches()) {
            prependDefaultRoot = true;
        }
        mat = NUMERIC_FORM_STRING.matcher(mungedOID);
        // Worked cases: "2.1" becomes [1,3,6,1,2,1]; "system" becomes iso, org, dod, internet,
        // system; a mix such as "iso.3.6.1.2" fails this pattern and is held as five strings.
        if (mat.matches()) {
            // Initialized with numeric form of OID.
            if (prependDefaultRoot) {
                mungedOID = ROOT_OID + mungedOID;
            }
            String[] parts = mungedOID.split("\\.");
            fNumIDs = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // A component above Integer.MAX_VALUE makes parseInt throw NumberFormatException.
                fNumIDs[i] = Integer.parseInt(parts[i]);
            }
        } else {
            // Initialized with the name form of the OID. ie "iso.org.dod...."
            if (prependDefaultRoot) {
                mungedOID = ROOT_OID_STRING + mungedOID;
            }
            String[] parts = mungedOID.split("\\.");
            fStrIDs = parts;
        }
    }
    
    /**
     * Make sure to create a fixed copy of the incoming ids. Otherwise there's
     * risk that the ids array gets updated.
     *
     * @param ids String[]
     */
    public OID(String[] ids) {
        this(ids, ids.length);
    }

    public OID(String[] ids, int size) {
        int sz = Math.min(ids.length, size);

        // this creates a copy
        ArrayList strIDs = StringUtil.fromStringArray(ids, sz);

        // Joining and reparsing through init puts all-digit components into numeric form and
        // prepends a missing root; fValid is not carried over from temp.
        OID temp = new OID(StringUtil.join(strIDs, DOT));

        fNumIDs = temp.fNumIDs;
        fStrIDs = temp.fStrIDs;
    }

    /**
     * Constructor.
     *
     * @param ids int[]
     */
    public OID(int[] ids) {
        this(ids, ids.length);
    }

    public OID(int[] ids, int size) {
        // Only the first size entries are copied. Unlike the String path, no root is added, and a
        // negative size fails when the array is created.
        int sz = Math.min(ids.length, size);
        fNumIDs = new int[sz];
        System.arraycopy(ids, 0, fNumIDs, 0, sz);
    }

    /**
     * Returns a new OID adding the given child
     *
     * @param child The child to add
     * @return OID The resulting OID
     * @throws IllegalArgumentException if the child is null
     */
    public OID makeChild(String child) {
        if (child == null) {
            throw new IllegalArgumentException("Parameter child may not be null!");
        }

        boolean childIsNumeric = NUMERIC.matcher(child).matches();
        // A numeric parent and a numeric child give an int-array result directly. Otherwise the
        // name form is produced and the child is appended as a string, which the String[]
        // constructor then reparses.
        if (isNumericForm() && childIsNumeric) {
            int[] childIDs = new int[fNumIDs.length + 1];
            System.arraycopy(fNumIDs, 0, childIDs, 0, fNumIDs.length);
            childIDs[childIDs.length - 1] = Integer.parseInt(child);
            return new OID(childIDs);
        }
        else {
            // Fills fStrIDs through the MIB manager when this OID so far holds only numbers.
            getStringIDs(); // force String-ification
            String[] childIDs = new String[fStrIDs.length + 1];
            System.arraycopy(fStrIDs, 0, childIDs, 0, fStrIDs.length);
            childIDs[childIDs.length - 1] = child;
            return new OID(childIDs);
        }
    }

    /**
     * Returns a new OID adding the given child
     * @param child The child to add
     * @return OID The resulting OID
     * @throws IllegalArgumentException if the child is null
     */
    public OID makeChild(int child) {
        return makeChild(Integer.toString(child));
    }

    /**
     * Return an OID pointing to the next instance of this specific oid.
     * @return OID
     */
    public OID getNext() {

        int[] IDs = new int[size()];
        System.arraycopy(getNumericIDs(), 0, IDs, 0, IDs.length);
        // Only the last component is increased, e.g. 1.3.6.1.2.1 gives 1.3.6.1.2.2; work is done
        // on a copy, so this OID is unchanged.
        IDs[IDs.length - 1] += 1;

        return new OID(IDs);
    }

    public OID getParent() {

        // The numeric form is preferred; null is returned only when neither array is set.
        if (isNumericForm()) {
            return new OID(getNumericIDs(), size() - 1);
        } else if (isNameForm()) {
            return new OID(getStringIDs(), size() - 1);
        } else {
            return null;
        }
    }

    public int[] getNumericIDs() {

        if (fNumIDs == null) {
            // The result is cached. A failed parse returns null and leaves the field null, so the
            // next call tries again.
            fNumIDs = stringToNumeric(fStrIDs);
        }
        return fNumIDs;
    }

    protected String[] getStringIDs() {

        if (fStrIDs == null) {
            fStrIDs = numericToString(fNumIDs);
        }
        return fStrIDs;
    }
    
    private int[] stringToNumeric(String[] strIDs) {

        try {
            fValid = true;
            return MIBs.get().getMibManager().parse(strIDs);
        }
        catch (MibManagerException e) {
            fValid = false;
            return null;
        }
    }

    
    /**
     * Uses the internal MIB Manager to format the given int array to a string
     *
     * @param numIDs int[]
     * @return String[]
     */
    private String[] numericToString(int[] numIDs) {

        try {
            return MIBs.get().getMibManager().format(numIDs);
        }
        catch (MibManagerException e) {
            fLogger.error("Problem formatting numeric OID to string", e);
            fValid = false;
            return null;
        }
    }

    /**
     * Determines if the OID is valid. Will initially set fValid to true and try making the conversions between numeric and string.
     * If both forms are present, the OID is valid when they have the same length.
     *
     * @return boolean
     */
    public boolean isValid() {

        // For a numeric-only OID, the formatted names are computed only to test the conversion and
        // are not stored. fStrIDs therefore stays null, the length check below is skipped, and the
        // result is the outcome of the conversion.
        if (isNumericForm() && !isNameForm()) {

            fValid = true;
            numericToString(fNumIDs);
        }

        if (!isNumericForm() && isNameForm()) {

            // A name-only OID keeps its converted numbers, after which both forms exist and the
            // length comparison decides.
            fNumIDs = stringToNumeric(fStrIDs);
        }

        if ((fNumIDs != null) && (fStrIDs != null)) {
            fValid = fNumIDs.length == fStrIDs.length;
        }
        return fValid;
    }

    /**
     *
     * @return List of all possible children OIDs
     */
    public List getPossibleChildren() {

        return MIBs.get().getMibManager().getPossibleChildren(this);

    }

    /**
     * Accessor
     *
     * @return number of IDs in this OID
     */
    public int size() {

        if (fNumIDs != null) {
            return fNumIDs.length;
        } else if (fStrIDs != null) {
            return fStrIDs.length;
        } else {
            return 0;
        }
    }

    /**
     * Is this OID held in numeric form?
     * @return boolean
     */
    public boolean isNumericForm() {

        return fNumIDs != null;
    }

    
    /**
     * Is this OID in the 'iso.org.etc.' form?
     * @return boolean
     */
    public boolean isNameForm() {

        return fStrIDs != null;
    }

    /**
     * A comparison function.
     * @param o Object - shall be an OID
     * @return int
     */
    public int compareTo(Object o) {

        OID other = (OID) o;
        int[] ourIDs = getNumericIDs();
        int[] othIDs = other.getNumericIDs();

        // Compare the IDs only if both OIDs have numeric IDs
        boolean noIDs = (ourIDs == null || othIDs == null);
        // If either side cannot be converted, only sizes are compared, so two unconvertible OIDs
        // of equal length compare as equal.
        int len = noIDs ? 0 : Math.min(ourIDs.length, othIDs.length);
        int signum = 0;
        for (int i = 0; signum == 0 && i < len; i++) {
            signum = MathUtil.compSignum(ourIDs[i], othIDs[i]);
        }
        // When one OID is a prefix of the other, the sizes decide; e.g. 1.3.6.1.2 against
        // 1.3.6.1.2.1 compares 5 with 6.
        return signum != 0 ? signum : MathUtil.compSignum(this.size(), other.size());
    }

    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Uses the numeric form as compareTo does, so OIDs that compare equal hash alike; an
        // unconvertible OID hashes to 31.
        return PRIME * result + hashCode(this.getNumericIDs());
    }

    private static int hashCode(int[] array) {
        final int PRIME = 31;
        if (array == null) {
            return 0;
        }
        int result = 1;
        for (int index = 0; index < array.length; index++) {
            result = PRIME * result + array[index];
        }
        return result;
    }

    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an OID never equals an instance of a subclass even
        // when the components agree.
        if (getClass() != obj.getClass()) {
            return false;
        }

        return compareTo(obj) == 0;
    }

    public String toNameString() {
        StringBuilder result = new StringBuilder();
        String[] IDs = getStringIDs();

        if (IDs == null) {
            return "";
        }

        for (int i = 0; i < IDs.length; i++) {
            if (i > 0) {
                result.append(DOT);
            }
            result.append(IDs[i]);
        }

        return result.toString();
    }

    public String getSimpleName() {

        String[] IDs = getStringIDs();

        return IDs[IDs.length - 1];
    }


    public String toNumericString() {
        StringBuilder result = new StringBuilder();
        int[] IDs = getNumericIDs();

        if (IDs == null) {
            return "";
        }

        for (int i = 0; i < IDs.length; i++) {
            if (i > 0) {
                result.append(DOT);
            }
            result.append(IDs[i]);
        }

        return result.toString();
    }

    /**
     * Accessor
     *
     * @return String
     */
    public String toString() {

        StringBuilder result = new StringBuilder();

        // Either part is empty when that form cannot be produced.
        result.append(toNameString());
        result.append(" (");
        result.append(toNumericString());
        result.append(")");

        return result.toString();
    }
}
