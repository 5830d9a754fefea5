/*
 * Maps exclusion type names to numeric codes and back, with both directions covering the same nine
 * pairs, and classifies names as auto-run or disable-only.
 */
package com.samsung.android.sm.database.excludelist;

public class ExcludeTypeMapper {
    public ExcludeTypeMapper() {

    }

    /**
     * Unknown names give -1; the literal is the receiver of equals, so a null name also gives -1.
     */
    public int toTypeCode(String type) {
        int typeCode = -1;

        if("spcm".equals(type)) {
            typeCode = 4;
        } else if ("autoRun".equals(type)) {
            typeCode = 30;
        } else if ("allowAuto".equals(type)) {
            typeCode = 6;
        } else if ("allowIntent".equals(type)) {
            typeCode = 7;
        } else if ("onlyDisable".equals(type)) {
            typeCode = 8;
        } else if ("ram".equals(type)) {
            typeCode = 3;
        } else if ("battery".equals(type)) {
            typeCode = 1;
        } else if ("download".equals(type)) {
            typeCode = 2;
        } else if ("uds".equals(type)) {
            typeCode = 5;
        }

        return typeCode;
    }

    /**
     * Inverse of toTypeCode; any other code gives null, which loadLocalItems uses to skip a row.
     */
    public String toTypeName(int type){
        String typeName = null;
        switch (type){
            case 4:
                typeName = "spcm";
                break;
            case 30:
                typeName = "autoRun";
                break;
            case 6:
                typeName = "allowAuto";
                break;
            case 7:
                typeName = "allowIntent";
                break;
            case 8:
                typeName = "onlyDisable";
                break;
            case 3:
                typeName = "ram";
                break;
            case 1:
                typeName = "battery";
                break;
            case 2:
                typeName = "download";
                break;
            case 5:
                typeName = "uds";
                break;
            default:
                typeName = null;
        }

        return typeName;
    }

    /**
     * Calls equals on item, so item must not be null.
     */
    public boolean isAutoRunType(String item){
        return item.equals("autoRun");
    }

    /**
     * Exact, case-sensitive match on spcm or onlyDisable; item must not be null.
     */
    public boolean isDisableOnlyType(String item){
        return (item.equals("spcm") || item.equals("onlyDisable"));
    }
}
