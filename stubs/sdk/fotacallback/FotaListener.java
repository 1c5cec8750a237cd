package fotacallback;

import fotamodel.FotaUpgradeInfo;

/** Stand-in for the FOTA SDK's check callback: a newer release, or a status code (2101 newest, 2001 unknown credentials). */
public interface FotaListener {
    void onSuccess(FotaUpgradeInfo info);

    void onError(int status);
}
