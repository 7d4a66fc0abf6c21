package kd.epm.eb.common.shrek.controller;

import kd.bos.olap.store.Transaction;

/**
 * A store transaction: the writer records in it the cells its writes changed.
 */
public class ShrekTransactionInfo {

    private final Transaction transaction = new Transaction();

    public Transaction getTransaction() {
        return transaction;
    }

    public boolean hasChangeData() {
        return !transaction.getChanges().isEmpty();
    }
}
