/*
 * Tracks the steps of an action and writes the completed percentage into a StringItem, after the
 * item's earlier text and the action title. startAction must come first, because nextStep does
 * nothing until an action is in progress.
 */
package fi.weldania.mopsi.util;

import javax.microedition.lcdui.StringItem;

public class ProgressMeasure {

    private int percentage;
    private int numberOfSteps;
    private int currentStep;
    private StringItem stringItemToUpdate;
    private String preString;
    private boolean actionInProgress;

    public ProgressMeasure(StringItem stringItemToUpdate, int numberOfSteps) {
        this.preString = "";
        this.percentage = 0;
        this.stringItemToUpdate = stringItemToUpdate;
        this.percentage = 0;
        this.numberOfSteps = numberOfSteps;
        this.currentStep = 0;
        this.actionInProgress = false;
    }

    public ProgressMeasure(StringItem stringItemToUpdate) {
        this.preString = "";
        this.percentage = 0;
        this.stringItemToUpdate = stringItemToUpdate;
        this.percentage = 0;
        this.numberOfSteps = 100;
        this.currentStep = 0;
        this.actionInProgress = false;
    }

    public void nextStep() {
        if (actionInProgress) {
            currentStep++;
            // Reaching the last step ends the action, so later nextStep calls leave the percentage
            // at 100.
            if (currentStep == numberOfSteps) {
                actionInProgress = false;
            }
            // Integer division rounds down: with 3 steps, the first call shows 33.
            percentage = (currentStep * 100) / numberOfSteps;

            if (stringItemToUpdate != null) {
                stringItemToUpdate.setText(preString + percentage + " % done\n");
            }
        }
    }

    public void startAction(String actionTitle, int numberOfSteps) {
       
    	actionInProgress = true;
        // Reads the item's current text, so the item must be non-null here, even though nextStep
        // tolerates null.
        preString = stringItemToUpdate.getText() + actionTitle + ": ";
        this.currentStep = 0;
        this.numberOfSteps = numberOfSteps;
        this.percentage = 0;    
    }
}
