package com.valbevan.fusionreactor.agent.service;

public class Service {

	// Keeps the process alive indefinitely.
	public static void main(String[] args) {
		try {
			// Long.MAX_VALUE milliseconds never runs out in practice. An interrupt simply lets
			// main return.
			Thread.sleep(Long.MAX_VALUE);
		} catch (InterruptedException e) {
		}

	}
}
