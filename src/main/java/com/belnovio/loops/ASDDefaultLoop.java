package com.belnovio.loops;

import android.content.Context;

import com.belnovio.jniglue.PlayerModel;

import java.util.ArrayList;

// This loop will hold default settings for each file, like pitch, mix, stretch
// and will also hold active loop markers

public class ASDDefaultLoop {
    private final PlayerModel m_playerModel;
    private final ASDLoopDataSource datasource;

    // We will use the path of the song as a key to our loop database.
    // the path is set upon object creation. The object should be created every time a new song is open!
    private String m_pathToFile;

    private static final String loopOnName = "Loop On";
    private static final String loopOffName = "Loop Off";

    public ASDDefaultLoop(Context aContext, PlayerModel aPlayerModel) {
        m_playerModel=aPlayerModel;

        // Get the path to our file out of the player model, and append to it _Default_LOOP
        m_pathToFile = m_playerModel.GetPathAsString();
        // The suffix keeps this default-settings row apart from any row stored under the bare song
        // path, since rows are matched on the whole path string.
        m_pathToFile+="_Default_LOOP";
        //--------------------------------------
        datasource=new ASDLoopDataSource(aContext, m_pathToFile);
    }

    public void Get() {
        datasource.open();
        ArrayList<ASDLoop> loops=datasource.getAllLoops();
        // With no saved row the player keeps whatever settings it already has.
        if (!loops.isEmpty())
        {
            ASDLoop loop=loops.get(0);
            m_playerModel.SetStartPosition((float) loop.getStart());
            m_playerModel.SetEndPosition((float) loop.getEnd());
            m_playerModel.SetTimeStretch((float) loop.getStretch());
            m_playerModel.SetPitch((float) loop.getPitch());
            m_playerModel.SetMix((float) loop.getMix());
            // The loop on/off state is kept in the name column; any name other than exactly "Loop
            // On" is read as off.
            if (loop.getName().compareTo(loopOnName)==0) { // loop is on
                m_playerModel.SetLoopOn(true);
                m_playerModel.SetCurrentPosition((float) loop.getStart()); // for smooth transitions between loops we set the current position
            } else { // loop is off
                m_playerModel.SetLoopOn(false);
            }
        }
        datasource.close();
    }

    public void Set() {
        datasource.open();
        ArrayList<ASDLoop> loops=datasource.getAllLoops();
        if (!loops.isEmpty()) {
            // Only the first matching row is deleted before the insert, so any extra rows already
            // present stay in the table.
            ASDLoop loop=loops.get(0); // take the first loop of the list, there should not be more then 1 item. If more then one, there was an error
            datasource.deleteLoop(loop); // delete the previous saved loop
        }
        // now save the loop again with updated parameters
        String loopName=m_playerModel.GetLoopOn()?loopOnName:loopOffName;

        datasource.createAndInsertLoop(m_pathToFile, loopName,
                m_playerModel.GetStartPosition(), m_playerModel.GetEndPosition(),
                m_playerModel.GetTimeStretch(), m_playerModel.GetPitch(), m_playerModel.GetMix());
        datasource.close();
    }
}
