/*
 * Front end over a Device's misc operations that turns their exceptions into return values. Each
 * method makes exactly one device call with its arguments unchanged. The download, mute and reset
 * methods answer with a boolean, while the upload and save/restore methods return the device's own
 * result.
 */
package jalterix.message;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

/**
 * Wraps the device's misc calls. Failures are printed, not thrown; the result tells the caller:
 * false, null or -1 when the device call fails.
 */
public class SystemFunction {
    /**
     * Set only in the constructor and never null-checked; with null, the methods that catch
     * Exception report failure, while MuteBeeper and ResetShutDownEngageController throw
     * NullPointerException.
     */
    Device device;

    public SystemFunction(Device device) {
        this.device = device;
    }

    public boolean DownloadCfgDataRecord(byte[] dataBlock, int offset, int length) {
        try {
            device.miscDownloadCfgDataRecord(dataBlock, offset, length);
        } catch (Exception Ex) {
            Ex.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean DownloadFirmwareBootRecordFirstRecord(int brLen, int fwLen, int biosLen) {
        try {
            device.miscDownloadFirmwareFirstRecord(brLen, fwLen, biosLen);
        } catch (Exception Ex) {
            Ex.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean DownloadFirmwareBootRecordSubsequentRecord(byte[] data, int dlOffset, int length) {
        try {
            device.miscDownloadFirmwareSubsequentRecord(data, dlOffset, length);
        } catch (Exception Ex) {
            Ex.printStackTrace();
            return false;
        }
        return true;
    }

    public byte[] GetUploadCfgDataRecord(int maxRecordLength, int offset) {
        byte[] rc = null;
        try {
            rc = device.miscGetUploadCfgDataRecord(maxRecordLength, offset);
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
        return rc;
    }

    public boolean InitDownloadCfgData(int length) {
        try {
            device.miscInitDownloadCfgData(length);
        } catch (Exception Ex) {
            Ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A device result of -1 looks the same as a failure.
     */
    public int InitUploadCfgData() {
        int rc = -1;
        try {
            rc = device.miscInitUploadCfgData();
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
        return rc;
    }

    /**
     * Only EIException and AgentException are caught here and in ResetShutDownEngageController;
     * any other exception reaches the caller, whereas the remaining methods catch every Exception.
     */
    public boolean MuteBeeper() {
        try {
            device.miscMuteBeeper();
        } catch (EIException eiEx) {
            eiEx.printStackTrace();
            return false;
        } catch (AgentException agEx) {
            agEx.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean ResetShutDownEngageController(int operation) {
        try {
            device.miscResetShutdownController(operation);
        } catch (EIException eiEx) {
            eiEx.printStackTrace();
            return false;
        } catch (AgentException agEx) {
            agEx.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The device's array is returned as is.
     */
    public int[] SaveRestoreCfgData(int operation) {
        int[] rc = null;
        try {
            rc = device.miscSaveRestoreCfgData(operation);
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
        return rc;
    }
}
