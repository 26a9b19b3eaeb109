package com.soldanor.buffer;

/**
 * A node of the circular doubly linked ring of {@link Chunk Chunks} kept by
 * {@link ChunkedBuffer}.
 */
final class Node {

    private Node next;
    private Node prev;
    private Chunk chunk;

    Node(Chunk chunk) {
        this.chunk = chunk;
    }

    static Node next(Node node) {
        return node.next;
    }

    static Node prev(Node node) {
        return node.prev;
    }

    static void setNext(Node node, Node next) {
        node.next = next;
    }

    static void setPrev(Node node, Node prev) {
        node.prev = prev;
    }

    static Chunk chunk(Node node) {
        return node.chunk;
    }

    static void setChunk(Node node, Chunk chunk) {
        node.chunk = chunk;
    }
}
