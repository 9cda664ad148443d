package com.prineria.backbutton;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple tree data structure for tracking key events, in which each node represents a key event.
 * Key events that have been traversed are recorded to achieve a finite state machine.
 */
public class KeySequenceTree {
  private Node root;
  private Node current;
  private Node previous;

  /**
   * A tree node corresponding to a key event.
   */
  public class Node {
    /**
     * The code of this key.
     */
    public int key;

    /**
     * Number of key sequences passing through this node; the node is removed
     * when it drops to zero.
     */
    public int count;

    /**
     * Associated action for this key event when it is the last in a key sequence.
     */
    public ButtonItem action;

    /**
     * List of children for this key event.
     */
    public List<Node> children;

    /**
     * Creates a new key event node for the given key.
     * @param key The key code.
     */
    public Node(int key) {
      this.key = key;
      count = 1;
    }
  }

  /**
   * Creates a new key tree and sets the current and previous nodes to 
   * the root, that is no key has been previously tracked.
   */
  public KeySequenceTree() {
    // The root is a sentinel with key MIN_VALUE. Its children list is never null, so add and
    // remove can always read it.
    root = new Node(Integer.MIN_VALUE);
    root.children = new ArrayList<Node>();
    reset();
  }

  /**
   * Moves the current node to its child with the given key code, remembering the
   * previous node. If there is no such child, the current node becomes null.
   * @param key The key code to be selected.
   * @return The key node corresponding to the key code selected, or null.
   */
  public Node select(int key) {
    // After a miss, current is null, and select returns null until reset() is called.
    if (current == null || current.children == null) return null;
    // previous is updated even on a miss. undo() after a failed select therefore returns to the
    // last matched node, but only one step back.
    previous = current;
    for (Node n : current.children) {
      if (n.key == key) {
        current = n;
        return n;
      }
    }
    current = null;
    return null;
  }

  /**
   * Sets the current node to the previous node for traversing back to previous selected node from 
   * the current.
   */
  public void undo() {
    current = previous;
  }

  /**
   * Removes the given key sequence.
   * @param keys The list of keys to be removed.
   * @see #add
   */
  public void remove(List<Integer> keys) {
    if (keys == null) return;
    // An empty list removes nothing. The sequence should match an added one, because counts along
    // a matched prefix are already decremented before a later miss returns.
    int lastIndex = keys.size() - 1;
    Node prev = root, found = null;
    for (int i = 0; i <= lastIndex; i++) {
      int key = keys.get(i);      
      List<Node> children = prev.children;
      int listSize = children.size();
      found = null;
      for (int j = 0; j < listSize; j++) {
        Node c = children.get(j);
        if (c.key == key) {
          c.count--;
          found = c;
          break;
        }
      }
      if (found == null) return;
      if (found.count == 0) {
        children.remove(found);
        // A non-root node left without children gets null, which marks it as a leaf. The root
        // keeps its empty list.
        if (children.size() == 0 && prev != root) prev.children = null;
        break;
      }
      else if (i == lastIndex) found.action = null;
      prev = found;
    }
  }

  /**
   * Adds a new key sequence for a given action.
   * @param keys The key sequence to be added.
   * @param action The action corresponding to the key sequence being added.
   */
  public void add(List<Integer> keys, ButtonItem action) {
    if (keys == null) return;
    int lastIndex = keys.size() - 1;
    Node prev = root, found = null;
    for (int i = 0; i <= lastIndex; i++) {
      int key = keys.get(i);
      List<Node> children = prev.children;
      int listSize = children.size();
      found = null;
      for (int j = 0; j < listSize; j++) {
        Node c = children.get(j);
        if (c.key == key) {
          // Adding the same sequence twice counts it twice and replaces the action, so it takes
          // two removes to delete it.
          c.count++;
          if (i == lastIndex) {
            c.action = action;
            return;
          }
          found = c;
          break;
        }
      }
      if (found == null) {
        found = new Node(key);
        children.add(found);
        if (i == lastIndex) {
          found.action = action;
          break;
        }
      }
      // Once a new node is reached, the rest of the keys are built as a single chain. For example,
      // adding [1,2,3] to an empty tree creates 1→2→3, each with count 1 and the action on 3.
      if (found.children == null) {
        Node n;
        for (int j = i + 1; j <= lastIndex; j++) {
          n = new Node(keys.get(j));
          if (j == lastIndex) n.action = action;
          found.children = new ArrayList<Node>();
          found.children.add(n);
          found = n;
        }
        break;
      }
      prev = found;
    }
  }

  /**
   * Obtains the current node.
   * @return The current node of this tree.
   */
  public Node getCurrent() {
    return current;
  }

  /**
   * Obtains the previous node.
   * @return The previous node of this tree.
   */
  public Node getPrevious() {
    return previous;
  }

  /**
   * Sets the root node to be both the current and previous root.
   */
  public void reset() {
    current = root;
    previous = root;
  }

  /**
   * Clears this tree.
   */
  public void clear() {
    // The root's list is emptied rather than replaced, and the cursor goes back to the root.
    root.children.clear();
    reset();
  }
}
