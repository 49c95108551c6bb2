/*
 * Implements IProfile as a do-nothing profile: checkpoints, end, matched pointcuts and print are
 * ignored, and duration always reports 0.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;

public class NoopProfile implements IProfile {

    @Override
    public void checkPoint(String s) {

    }

    @Override
    public void end() {

    }

    @Override
    public void setMatched(IPointCut[] matchingClassPointCuts) {

    }

    @Override
    public void print() {

    }

    @Override
    public double duration() {
        return 0;
    }
}
