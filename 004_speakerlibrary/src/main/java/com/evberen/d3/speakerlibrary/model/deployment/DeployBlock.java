package com.evberen.d3.speakerlibrary.model.deployment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Holds the deployments of a system and stores them as a count followed by each deployment; the
 * first one is the default.
 */
public class DeployBlock {

	private List<Deployment> deployments = new ArrayList<>();

	@XmlElementWrapper(name = "deployments")
	@XmlElement(name = "deployment")
	public List<Deployment> getDeployments() {
		return deployments;
	}

	public void setDeployments(List<Deployment> deployments) {
		this.deployments = deployments;
	}

	/**
	 * Deployments are appended to the existing list.
	 */
	public void read(DataInputStream in) throws IOException {
		// A count of 0 or below reads nothing.
		int deploymentCount = in.readInt();
		// Unlike Input and FilterDefinition, nothing is cleared, so reading twice into one block
		// keeps the earlier deployments ahead of the new ones.
		for (int i = 0; i < deploymentCount; i++) {
			Deployment deployment = new Deployment();
			deployment.read(in);
			deployments.add(deployment);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		// The count is written before the deployments and must match them.
		out.writeInt(deployments.size());
		for (Deployment deployment : deployments) {
			deployment.write(out);
		}
	}
}
