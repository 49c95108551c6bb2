package com.valbevan.apm.transit.txn;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Provides operations to traverse a tree of transactions.
 * 
 */
public class TransactionTraverser<T> {

	/**
	 * Provides callbacks for traversing a tree of transactions using a
	 * {@link TransactionTraverser}.
	 * 
	 * 
	 */
	public interface TransactionVisitor<T> {

		/**
		 * Callback interface for visiting each transaction during traversal.
		 * 
		 * <p>
		 * Traversal order guarantees:
		 * Parent transactions will always be visited before
		 * their child transactions. Transactions on the same level maintain an
		 * ordering that can be affected by the next rule.
		 * </p>
		 * 
		 * <p>
		 * Any {@link Comparator} passed during raw traversal will be applied.
		 * </p>
		 * 
		 * @param transaction the transaction being visited
		 * @return true to terminate traversal, otherwise false to continue.
		 */
		public boolean visit(BaseTransaction transaction);

		/**
		 * Produces the result of this traversal.
		 * 
		 * <p>
		 * The op ordering guarantee is simple, this method is guaranteed to be
		 * invoked after any traversal is complete.
		 * </p>
		 * 
		 * @return the traversal result
		 */
		public T result();
	}

	/**
	 * Perform a breadth-first traversal using the given
	 * {@link TransactionTraverser.TransactionVisitor} on the given transaction
	 * tree.
	 * 
	 * <p>
	 * The {@link TransactionVisitor#result()} method will always be invoked
	 * after completion of this traversal if no error occurs.
	 * </p>
	 * 
	 * <p>
	 * If a {@link Comparator} is specified it is applied to the children of
	 * each transaction before those children are visited.
	 * </p>
	 * 
	 * @param visitor the visitor called for each transaction
	 * @param root the transaction to start the traversal from
	 * @return the result of the visitor
	 */
	public T traverse(TransactionVisitor<T> visitor, BaseTransaction root,
			Comparator<BaseTransaction> subtransactionSorter) {

		// FIFO queue gives breadth-first order: all children of a node are enqueued after it is
		// visited, so a parent is always visited before its children.
		Queue<BaseTransaction> openSet = new LinkedList<BaseTransaction>();

		openSet.add(root);

		// Assumes the tree has no cycles; a transaction linked as its own descendant would loop
		// forever.
		while (!openSet.isEmpty()) {
			BaseTransaction node = openSet.remove();
			boolean halt = visitor.visit(node);
			// Stopping here skips the node's children and all remaining queued nodes, but result()
			// is still called.
			if (halt) {
				break;
			}
			List<BaseTransaction> children = node.getDirectChildren();
			if (subtransactionSorter != null) {
				// Sorts the list returned by getDirectChildren in place, so if that list is the
				// live child list the transaction's own child order changes too.
				Collections.sort(children, subtransactionSorter);
			}
			openSet.addAll(children);
		}
		return visitor.result();
	}
}
