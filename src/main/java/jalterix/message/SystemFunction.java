package jalterix.message;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

/**
 * Wraps the device's misc calls. Failures are printed and swallowed, so the void methods give
 * callers no sign that a call failed.
 */
public class SystemFunction {
    Device device;

    public SystemFunction(Device device) {
        this.device = device;
    }

    public void DownloadCfgDataRecord(byte[] dataBlock, int offset, int length) {
        try {
            device.miscDownloadCfgDataRecord(dataBlock, offset, length);
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
    }

    public void DownloadFirmwareBootRecordFirstRecord(int brLen, int fwLen, int biosLen) {
        try {
            device.miscDownloadFirmwareFirstRecord(brLen, fwLen, biosLen);
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
    }

    public void DownloadFirmwareBootRecordSubsequentRecord(byte[] data, int dlOffset, int length) {
        try {
            device.miscDownloadFirmwareSubsequentRecord(data, dlOffset, length);
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
    }

    /**
     * Returns null if the device call fails.
     */
    public byte[] GetUploadCfgDataRecord(int maxRecordLength, int offset) {
        byte[] rc = null;
        try {
            rc = device.miscGetUploadCfgDataRecord(maxRecordLength, offset);
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
        return rc;
    }

    public void InitDownloadCfgData(int length) {
        try {
            device.miscInitDownloadCfgData(length);
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
    }

    /**
     * Returns -1 if the device call fails.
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
     * Only EIException and AgentException are caught here; any other exception reaches the caller.
     */
    public void MuteBeeper() {
        try {
            device.miscMuteBeeper();
        } catch (EIException eiEx) {
            eiEx.printStackTrace();
        } catch (AgentException agEx) {
            agEx.printStackTrace();
        }
    }

    /**
     * Same catch rule as MuteBeeper.
     */
    public void ResetShutDownEngageController(int operation) {
        try {
            device.miscResetShutdownController(operation);
        } catch (EIException eiEx) {
            eiEx.printStackTrace();
        } catch (AgentException agEx) {
            agEx.printStackTrace();
        }
    }

    /**
     * Returns null if the device call fails.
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
