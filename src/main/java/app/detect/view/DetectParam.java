package app.detect.view;

/**
 * What a widget process tells the detectors about itself: who it is, and the FFPM module, info and
 * sub types under which detection results are recorded.
 */
public class DetectParam {
    public final String packageName;
    public final int appId;
    public final int infoValue;
    public final String infoKey;
    public final int moduleId;
    public final String subType;
    public final String mapKey;
    public final String reason;

    public DetectParam(String packageName, int appId, int infoValue, String infoKey, int moduleId,
                       String subType, String mapKey, String reason) {
        this.packageName = packageName;
        this.appId = appId;
        this.infoValue = infoValue;
        this.infoKey = infoKey;
        this.moduleId = moduleId;
        this.subType = subType;
        this.mapKey = mapKey;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "DetectParam{packageName=" + packageName + ",appId=" + appId + ",infoValue=" + infoValue
                + ",infoKey=" + infoKey + ",moduleId=" + moduleId + ",subType=" + subType
                + ",mapKey=" + mapKey + ",reason=" + reason + "}";
    }
}
