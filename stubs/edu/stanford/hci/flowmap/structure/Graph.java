/*
 * Stand-in for the flow-map library's Graph (edu.stanford.hci.flowmap.structure), written from its
 * callers in de.brisavia.map; called members only: the nodes and edges of one source's flows.
 * Edges run directly from the source to each destination; no edge routing. It is not the
 * library's code.
 */
package edu.stanford.hci.flowmap.structure;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Nodes (named positions) and weighted edges between them.
 */
public class Graph {

	/** a named position */
	public static class Node {
		public final String name;
		public final Point2D.Double position;

		public Node(String name, double x, double y) {
			this.name = name;
			this.position = new Point2D.Double(x, y);
		}
	}

	/** a flow from one node to another with its value, largest value and second value */
	public static class Edge {
		public final Node from, to;
		public final double value, maxValue, scndValue;

		public Edge(Node from, Node to, double value, double maxValue, double scndValue) {
			this.from = from;
			this.to = to;
			this.value = value;
			this.maxValue = maxValue;
			this.scndValue = scndValue;
		}
	}

	private Node root;
	private final List<Node> nodes = new ArrayList<Node>();
	private final List<Edge> edges = new ArrayList<Edge>();

	public Node addNode(String name, double x, double y) {
		Node node = new Node(name, x, y);
		nodes.add(node);
		return node;
	}

	public Edge addEdge(Node from, Node to, double value, double maxValue, double scndValue) {
		Edge edge = new Edge(from, to, value, maxValue, scndValue);
		edges.add(edge);
		return edge;
	}

	public void setRoot(Node root) {
		this.root = root;
	}

	/** the source node */
	public Node getRoot() {
		return root;
	}

	public List<Node> getNodes() {
		return nodes;
	}

	public List<Edge> getEdges() {
		return edges;
	}
}
