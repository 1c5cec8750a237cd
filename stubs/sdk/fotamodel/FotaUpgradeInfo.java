package fotamodel;

/** Stand-in for the FOTA SDK's release offer, as the FOTA cloud returns it. */
public class FotaUpgradeInfo {
    public String url;
    public String deltaId;
    public String md5;
    public long size;
    public String versionName;

    @Override
    public String toString() {
        return "url:" + url + ", deltaId:" + deltaId + ", md5:" + md5 + ", size:" + size + ", versionName:" + versionName;
    }
}
