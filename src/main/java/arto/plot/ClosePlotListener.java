/*
 * Single-method callback interface that receives a plot's string id when it closes.
 */
package arto.plot;

public interface ClosePlotListener {
    void plotClosing(String id);
    
}
