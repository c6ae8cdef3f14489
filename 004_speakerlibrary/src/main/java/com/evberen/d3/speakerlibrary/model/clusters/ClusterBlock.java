/*
 * Top-level list of clusters, written as an int count followed by each Cluster in list order and
 * read back into newly created Cluster instances.
 */
package com.evberen.d3.speakerlibrary.model.clusters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class ClusterBlock {
	private List<Cluster> cluster = new ArrayList<>();

	@XmlElementWrapper(name = "clusters")
	@XmlElement(name = "cluster")
	public List<Cluster> getCluster() {
		return cluster;
	}

	public void setCluster(List<Cluster> cluster) {
		this.cluster = cluster;
	}

	public void read(DataInputStream in) throws IOException {
		// A count of zero leaves the list as it was. Each cluster that is read is added after the
		// existing entries.
		int cLength = in.readInt();
		for (int i = 0; i < cLength; i++) {
			Cluster c = new Cluster();
			c.read(in);
			cluster.add(c);
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(cluster.size());
		for (Cluster c : cluster) {
			c.write(out);
		}
	}
}
