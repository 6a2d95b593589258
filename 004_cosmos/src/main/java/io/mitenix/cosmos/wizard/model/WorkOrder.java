/*
 * An Actuation with an order code and a due date kept as a plain string rather than an Instant;
 * the countermeasure argument is stored as the inherited code.
 */
package io.mitenix.cosmos.wizard.model;

import java.time.Instant;
import java.util.List;

public class WorkOrder extends Actuation {

	private final String orderCode;
	private final String dueDate;

	public WorkOrder(String id, String observable, String countermeasure, List<String> incidents, Instant started, String orderCode, String dueDate) {
		super(id, observable, countermeasure, incidents, started);
		this.orderCode = orderCode;
		this.dueDate = dueDate;
	}

	public String orderCode() {
		return orderCode;
	}

	public String dueDate() {
		return dueDate;
	}
}
