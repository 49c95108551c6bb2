/*
 * Adds transaction tracking to Kafka's ProduceRequestResult through two injected fields, which the
 * setters fill with a transaction and Kafka metadata. Both done variants run the original
 * completion first, then tag the stored transaction if one is set. Tagging adds the error as its
 * trapped throwable, the topic partition as pivot, the partition number in its description, and
 * the partition host, or "Unknown" without metadata, as data source. The three-argument done also
 * opens a synthetic "Kafka/Callback" transaction around the original call and links it to the
 * stored one. Instrumentation errors are swallowed, while failures of the original call go to
 * ExceptionUtils.throwException.
 */
package java.mixins.fusionreactor.api.kafka;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.ExceptionUtils;

@ClassMatcher(value = "org/apache/kafka/clients/producer/internals/ProduceRequestResult",
		interfaceType = ProduceRequestResult.IProduceRequestResult.class, systemKey = "fr.mixin.kafka")
public class ProduceRequestResult {

	/**
	 * Set through $fr$setTxn; while it is null, both done variants add nothing beyond the original
	 * call and the callback transaction.
	 */
	@FieldMixin
	private ITransaction $fr$txn;

	/**
	 * Resolves the partition's host for the data source; when unset, "Unknown" is recorded.
	 */
	@FieldMixin
	private KafkaMetadata.IKafkaMeta $fr$kafkaMeta;

	/**
	 * Read by the no-argument done() as the result's failure and stored as the transaction's
	 * trapped throwable.
	 */
	private volatile RuntimeException error;

	/**
	 * Read by the no-argument done() for the pivot, the partition number and the host lookup.
	 */
	private final Proxy$1 topicPartition = null;


	@MixinMethod
	public ITransaction $fr$getTxn(){
		return $fr$txn;
	}

	@MixinMethod
	public void $fr$setTxn(ITransaction iTransaction){
		$fr$txn = iTransaction;
	}

	@MixinMethod
	public void $fr$setMeta(KafkaMetadata.IKafkaMeta meta){
		$fr$kafkaMeta = meta;
	}

	@MixinMethod
	public KafkaMetadata.IKafkaMeta $fr$getkafkaMeta(){
		return $fr$kafkaMeta;
	}

	@MethodReplacer(
			mappings = {
					@Mapping(
							oldName = "java/mixins/fusionreactor/api/kafka/ProduceRequestResult$Proxy$1",
							newName = "org/apache/kafka/common/TopicPartition"
					)
			}
	)
	public void done() {
		// The original completion runs before any tracking, and its failure goes to
		// ExceptionUtils.throwException instead of being swallowed like tagging errors.
		try {
			$fr$done();
		} catch (Throwable t) {
			ExceptionUtils.throwException(t);
		}
		ITransaction iTransaction = $fr$getTxn();
		if (iTransaction == null) {
			return;
		}
		try {
			iTransaction.setTrappedThrowable(error);
			iTransaction.setInternalProperty("__txn_pivot", topicPartition.toString());
			iTransaction.setInternalProperty("__txn_ds_type", "framework");
			iTransaction.setInternalProperty("__txn_hc_ignore", "Ignore me.");
			iTransaction.setDescription(iTransaction.getDescription() + ", Partition: " + topicPartition.partition());
			KafkaMetadata.IKafkaMeta iKafkaMeta = $fr$getkafkaMeta();
			if (iKafkaMeta != null) {
				String hostAddress = iKafkaMeta.$fr$getHostAddress(topicPartition);
				iTransaction.setInternalProperty("__txn_data_source", hostAddress);
			} else {
				iTransaction.setInternalProperty("__txn_data_source", "Unknown");
			}
		} catch (Throwable ignored) {
			//swallow errors to prevent service disruption
		} finally {
			// Closed even when tagging fails partway, so the stored transaction ends when the
			// result completes.
			iTransaction.close();
		}
	}

	private void $fr$done(){}

	@MethodReplacer(
			mappings = {
					@Mapping(
							oldName = "java/mixins/fusionreactor/api/kafka/ProduceRequestResult$Proxy$1",
							newName = "org/apache/kafka/common/TopicPartition")
			})
	public void done(Proxy$1 topicPartition, long baseOffset, RuntimeException error) {
		// done marks that the original call was reached; the finally block calls it only when
		// setup threw first, so it never runs twice.
		ITransaction callback = null;
		boolean done = false;
		Exception originalError = null;
		try {
			callback = Management.getTransactionFactory()
					.createSyntheticTransaction("Kafka", "Callback", System.currentTimeMillis(), 0);
			callback.setDescription("Callback: " + topicPartition.toString());
			callback.setInternalProperty("__txn_hc_ignore", "Ignore me.");
			try {
				done = true;
				$fr$done(topicPartition, baseOffset, error);
			} catch (Exception e) {
				callback.setTrappedThrowable(e);
				// Kept so that if throwing it lands in the outer catch, it is passed on again
				// rather than swallowed.
				originalError = e;
				ExceptionUtils.throwException(e);
				callback.close();
				return;
			}
			ITransaction iTransaction = $fr$getTxn();
			if (iTransaction == null) {
				callback.close();
				return;
			}
			// Tagged as in the no-argument done, but from this call's topicPartition and error
			// arguments.
			iTransaction.setTrappedThrowable(error);
			iTransaction.setInternalProperty("__txn_pivot", topicPartition.toString());
			iTransaction.setInternalProperty("__txn_ds_type", "framework");
			iTransaction.setDescription(iTransaction.getDescription() + ", Partition: " + topicPartition.partition());
			KafkaMetadata.IKafkaMeta iKafkaMeta = $fr$getkafkaMeta();
			if (iKafkaMeta != null) {
				String hostAddress = iKafkaMeta.$fr$getHostAddress(topicPartition);
				iTransaction.setInternalProperty("__txn_data_source", hostAddress);
			}else{
				iTransaction.setInternalProperty("__txn_data_source", "Unknown");
			}
			// The link comes after all tagging, so a tagging failure skips it.
			iTransaction.link(callback);
		} catch (Throwable ignored) {
			if (originalError != null) {
				ExceptionUtils.throwException(originalError);
			}
			// swallow instrumentation errors to prevent service disruption
		} finally {
			// always ensure the original method is invoked.
			if (!done) {
				$fr$done(topicPartition, baseOffset, error);
			}
			// Closes the callback on every path where it was created.
			if (callback != null) {
				callback.close();
			}
		}
	}

	public void $fr$done(Proxy$1 topicPartition, long baseOffset, RuntimeException error) {
	}

	public class Proxy$1 {
		public int partition() {
			return 0;
		}
	}

	/**
	 * The setters are how a transaction and metadata reach a result; $fr$getTxn is declared here
	 * as returning long.
	 */
	public interface IProduceRequestResult {

		void $fr$setTxn(ITransaction txn);

		long $fr$getTxn();

		void $fr$setMeta(KafkaMetadata.IKafkaMeta metadata);
	}
}
