package idm.ftdi.programmator.view.plot;

import java.util.ArrayList;

/**
 * A window that marks registers whose transfer failed.
 */
public interface ErrorReg {

    public void setError(String regName);
    public void clearError(String regName);
    public void setError(ArrayList<String> regsNames);
    public void clearError(ArrayList<String> regsNames);
}
