/*
 * Criteria for choosing the patterns to run: target OS, entry point type, produced CI type
 * and pattern type. Empty criteria match everything.
 */
package com.draritra.sw.kb;

import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.model.SaPatternModel;

public class PatternFilter {

    private String os;
    private String osClass;
    private String osFamily;
    private String osType;
    private String entryPointType;
    private String producedCIT;
    private SaPatternModel.CpatternTypeEnum patternType;

    public void setOs(String os) { this.os = os; }
    public void setOsClass(String osClass) { this.osClass = osClass; }
    public void setOsFamily(String osFamily) { this.osFamily = osFamily; }
    public void setOsType(String osType) { this.osType = osType; }
    public void setEntryPointType(String entryPointType) { this.entryPointType = entryPointType; }
    public void setProducedCIT(String producedCIT) { this.producedCIT = producedCIT; }
    public void setPatternType(SaPatternModel.CpatternTypeEnum patternType) { this.patternType = patternType; }

    public boolean matches(LanguagePattern p, PatternLibrary library) {
        if (patternType != null && p.getPatternType() != null
                && patternType != SaPatternModel.CpatternTypeEnum.fromString(p.getPatternType()))
            return false;
        if (producedCIT != null && p.getProducedCITypeIdentifier() != null
                && !producedCIT.equals(p.getProducedCITypeIdentifier())
                && !library.isInstanceOf(p.getProducedCITypeIdentifier(), producedCIT))
            return false;
        if (!p.appliesToOs(osFamily, osType, osClass, os))
            return false;
        return entryPointType == null || p.hasIdentificationFor(entryPointType);
    }
}
