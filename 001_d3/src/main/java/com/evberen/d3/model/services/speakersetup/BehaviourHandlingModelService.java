package com.evberen.d3.model.services.speakersetup;

import com.evberen.common.utils.CollectionUtils;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractCompositeDevice;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.services.utils.SoundSystemFactory;
import com.evberen.d3.model.specific.FrameUsageBehaviour;

import java.util.List;

import javax.inject.Inject;

/**
 * Service with methods for handling/updating/resolving behaviour on model objects.
 */
public class BehaviourHandlingModelService {

    @Inject
    private SoundSystemFactory soundSystemFactory;

    /**
     * Evaluates the {@link FrameUsageBehaviour behaviour} of each {@link MultiFrame MultiFrame} in the connection list
     * against the entity following it, and adds or removes {@link SingleFrame SingleFrame} parts
     * of the {@link MultiFrame MultiFrame} accordingly.
     *
     * @param speakerSetup speaker setup to update frames in
     */
    public void evaluateFramesBehaviour(SpeakerSetup speakerSetup) {
        // Each MultiFrame's needed part count depends on the entity right after it in the
        // connection list, normally the array it carries.
        List<AbstractEntity> connectionList = speakerSetup.getConnectionList();

        for (int i = 0; i < connectionList.size(); i++) {
            AbstractEntity entity = connectionList.get(i);
            if (entity instanceof MultiFrame) {
                MultiFrame multiFrame = (MultiFrame) entity;

                AbstractEntity nextEntity = CollectionUtils.getNext(connectionList, i);
                // Null means the behaviour gives no count, and the frame is left unchanged.
                Integer partsCount = evaluatePartsCount(multiFrame, nextEntity);

                if (partsCount != null) {
                    int currentPartsCount = multiFrame.getSubParts().size();
                    int diff = partsCount - currentPartsCount;

                    // Add frame parts if there are fewer parts than needed
                    if (diff > 0) {
                        for (int j = 0; j < diff; j++) {
                            SingleFrame singleFrame = soundSystemFactory.createFrame(speakerSetup.getLibraryId(), multiFrame.getLibraryId());
                            multiFrame.addSubPart(singleFrame);
                        }
                        // Remove last Parts from MultiFrame if needed
                    } else if (diff < 0) {
                        // Removes parts from the end until the count matches, always taking the
                        // current last index.
                        for (int j = 0; j < -diff; j++) {
                            int lastIndex = multiFrame.getSubParts().size() - 1;
                            multiFrame.removeSubPart(lastIndex);
                        }
                    }
                }
            }
        }
    }

    private Integer evaluatePartsCount(MultiFrame multiFrame, AbstractEntity nextEntity) {
        Integer result = null;
        FrameUsageBehaviour behaviour = multiFrame.getBehaviour();
        // Anything that is not a composite device, including null at the end of the list, is
        // evaluated with a null cabinet count.
        if (nextEntity instanceof AbstractCompositeDevice) {
            AbstractCompositeDevice compositeDevice = (AbstractCompositeDevice) nextEntity;
            int cabinetsCount = compositeDevice.getSpeakers().size();
            result = behaviour.evaluateFrameParts(multiFrame, cabinetsCount);
        } else {
            result = behaviour.evaluateFrameParts(multiFrame, null);
        }
        return result;
    }
}
