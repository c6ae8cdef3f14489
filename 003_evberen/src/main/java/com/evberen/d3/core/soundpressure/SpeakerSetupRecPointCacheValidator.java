package com.evberen.d3.core.soundpressure;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

/**
 * Decides whether the cached receiver points of a speaker setup are still valid,
 * based on how far tilt, turn and position moved since the last reset.
 * Tilt and turn are only checked when fast updates are not allowed.
 */
class SpeakerSetupRecPointCacheValidator {
    /**
     * Tilt and turn thresholds are absolute differences, in the units returned by
     * getTotalSpeakerSetupTilt and getTurn.
     */
    private static final double TOTAL_TILT_THRESHOLD = 20;
    private static final double  TURN_THRESHOLD = 20;

    /**
     * X and Y allow an absolute drift of 2. Height uses a relative limit instead.
     */
    private static final double XY_THRESHOLD = 2.;
    // maximum relative height change in percent
    private static final double HEIGHT_THRESHOLD = 20.;


    private SpeakerSetup setup;

    private double tiltOnReset;
    private double turnOnReset;
    private Point positionOnReset;


    private D3UserConfig userConfig;

    public SpeakerSetupRecPointCacheValidator(SpeakerSetup setup, D3UserConfig userConfig){
        this.setup = setup;
        this.userConfig = userConfig;
        reset();
    }

    /**
     * For info on synchronized method modifier refer to JavaDoc of {@link com.evberen.d3.core.soundpressure.venue.VenueShellRecPointCacheValidator#isRecPointsValid()}
     */
    public synchronized boolean isRecPointsValid(){
        // When fast updates are allowed, rotation never invalidates the receiver points; only
        // movement does.
        if(!userConfig.allowFastUpdates()){
            double totalTilt = SPLService.getTotalSpeakerSetupTilt(setup);
            if(Math.abs(totalTilt - tiltOnReset) > TOTAL_TILT_THRESHOLD)
                return false;

            if(Math.abs(setup.getTurn() - turnOnReset) > TURN_THRESHOLD)
                return false;
        }

        if(Math.abs(setup.getPosition().getX() - positionOnReset.getX()) > XY_THRESHOLD)
            return false;

        if(Math.abs(setup.getPosition().getY() - positionOnReset.getY()) > XY_THRESHOLD)
            return false;

        // The height change is measured relative to the current height. Example: going from 10 to
        // 12 is a 20% change, which is not greater than 20, so it stays valid. Going from 10 to 13
        // is 30%, which is invalid.
        if(differsMoreThanXPercent(setup.getPosition().getZ(), positionOnReset.getZ(), HEIGHT_THRESHOLD))
            return false;

        return true;
    }


    /**
     * For info on synchronized method modifier refer to JavaDoc of {@link com.evberen.d3.core.soundpressure.venue.VenueShellRecPointCacheValidator#isRecPointsValid()}
     */
    public synchronized void reset(){
        tiltOnReset = SPLService.getTotalSpeakerSetupTilt(setup);
        turnOnReset = setup.getTurn();
        positionOnReset = setup.getPosition();
    }


    private boolean differsMoreThanXPercent(double value1, double value2, double percent) {
        double abs1 = Math.abs(value1);
        double abs2 = Math.abs(value2);

        if(abs1 == 0){ // both 0 -> no change; otherwise any non-zero value counts as changed
            // When the current height is 0, any other height at reset counts as changed, whatever
            // the percentage.
            return (abs2 != 0);
        }
        else {
            double difference = Math.abs(abs1 - abs2);
            double percentDifference = difference / abs1;
            return (percentDifference > percent / 100);
        }
    }
}
