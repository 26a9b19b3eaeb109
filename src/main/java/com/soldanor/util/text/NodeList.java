/*
 * Links the nodes themselves into a doubly linked list, keeping first and last plus each node's
 * neighbour pointers, so add and remove need no search; a node has one pair of links, so it sits
 * in at most one list.
 */
package com.soldanor.util.text;

/**
 * A doubly linked list whose elements are the nodes themselves.
 */
public class NodeList {

    /** An element of one NodeList. */
    public static class Node {
        private Node next;
        private Node previous;

        public Node getNext() {
            return this.next;
        }

        public Node getPrevious() {
            return this.previous;
        }
    }

    private Node first;
    private Node last;

    public void add(Node node) {
        node.previous = this.last;
        node.next = null;
        if (this.last == null) {
            this.first = node;
        } else {
            this.last.next = node;
        }
        this.last = node;
    }

    /**
     * The node must be in this list: a null previous or next marks it as head or tail, whose
     * pointer is moved past it.
     */
    public void remove(Node node) {
        if (node.previous == null) {
            this.first = node.next;
        } else {
            node.previous.next = node.next;
        }
        if (node.next == null) {
            this.last = node.previous;
        } else {
            node.next.previous = node.previous;
        }
        node.next = node.previous = null;
    }

    public boolean isEmpty() {
        return this.first == null;
    }

    public Node getFirst() {
        return this.first;
    }

    /**
     * On an empty list first is null and remove throws NullPointerException, so check isEmpty
     * first.
     */
    public Node removeFirst() {
        Node node = this.first;
        remove(node);
        return node;
    }
}
