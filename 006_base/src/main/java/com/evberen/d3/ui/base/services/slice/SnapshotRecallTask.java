package com.evberen.d3.ui.base.services.slice;

import com.evberen.common.core.concurency.BkgTask;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background recall task.
 *
 * Responsibilities:
 * - Run backend recall logic (SliceSnapshotService.recallSliceSnapshotAsync) in the background.
 * - After success, perform completion (recallSliceSnapshotComplete) + optional callback.
 */
public class SnapshotRecallTask extends BkgTask<Void>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotRecallTask.class);

	public static final String TASK_CATEGORY = "snapshot-recall";

	private final SliceSnapshotService snapshotService;
	private final SpeakerSetup speakerSetup;
	private final SliceSnapshot sliceSnapshot;

	// Callback invoked after successful completion so UI can refresh
	private Consumer<SliceSnapshot> onRecallApplied;

	public void setOnRecallApplied(Consumer<SliceSnapshot> callback)
	{
		this.onRecallApplied = callback;
	}

	/**
	 * The snapshot must not be null, because call and failed read its name.
	 */
	public SnapshotRecallTask(SliceSnapshotService snapshotService, SpeakerSetup speakerSetup, SliceSnapshot sliceSnapshot)
	{
		super(TASK_CATEGORY);
		this.snapshotService = snapshotService;
		this.speakerSetup = speakerSetup;
		this.sliceSnapshot = sliceSnapshot;
	}

	/**
	 * Runs in the background; the recall is only finished later by the completion step in
	 * succeeded.
	 */
	@Override
	protected Void call() throws Exception
	{
		// initial message
		this.getProgressDelegate().publishMessage("Recalling snapshot '" + sliceSnapshot.getName() + "'...");
		// Perform the actual backend recall here, in the background
		this.snapshotService.recallSliceSnapshotAsync(this.speakerSetup, this.sliceSnapshot, this.getProgressDelegate());

		return null;
	}

	/**
	 * Completion runs before the UI callback so the callback sees the applied recall; super comes
	 * last.
	 */
	@Override
	protected void succeeded()
	{
		// Execute the synchronous completion pipeline on success
		this.snapshotService.recallSliceSnapshotComplete(this.speakerSetup, this.sliceSnapshot);
		// Invoke optional UI callback
		if (onRecallApplied != null)
		{
			onRecallApplied.accept(this.sliceSnapshot);
		}
		super.succeeded();
	}

	/**
	 * Failure only logs; completion and the callback are not run.
	 */
	@Override
	protected void failed()
	{
		super.failed();
		LOGGER.error("Snapshot recall failed for '{}'", sliceSnapshot.getName(), getException());
	}

	public SliceSnapshot getSliceSnapshot()
	{
		return this.sliceSnapshot;
	}

	public SpeakerSetup getSpeakerSetup()
	{
		return this.speakerSetup;
	}
}
