/*
 * Per-loop speed and pitch change settings that AmazingApplication fills from preferences into
 * PlayerModel.changeAtNewLoopData.
 */
package com.belnovio.asd;

public class ChangeAtNewLoopData {

    /**
     * Fixed speed and pitch bounds; nothing in this class enforces them.
     */
    public final double kMinTimeStretch = 0.5, kMaxTimeStretch = 4.0;

    public final double kMinPitchChange = -12.0, kMaxPitchChange = 12.0;

    public boolean bChangeSpeedEnabled      = false;

    public boolean bChangePitchEnabled      = false;

    public int iNumberOfLoopsBeforeNewSpeed    = 1;
    public int iChangeSpeedNumberIncrements    = 1;

    public int iNumberOfLoopsBeforeNewPitch    = 1;
    public int iChangePitchNumberIncrements    = 1;

    public int iChangeSpeedByPercentAtNewLoop = 0;
    public int iChangePitchAtNewLoop = 0;

}
