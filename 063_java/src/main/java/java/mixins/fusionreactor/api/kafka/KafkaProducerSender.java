/*
 * Wraps the Kafka producer Sender's produce-response handling. Before the real handling runs, it
 * records one synthetic "Kafka/Producer" transaction for each record in the answered batches. A
 * first pass totals the records so the request latency can be split into an even per-record
 * duration. A second pass opens and closes a transaction per record, tagging it with its topic
 * partition and, when the Sender's metadata field exposes a host lookup, that partition's host.
 * Whatever happens in this instrumentation, $fr$handleProduceResponse is called last with the
 * unchanged arguments.
 */
package java.mixins.fusionreactor.api.kafka;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.util.Map;

@ClassMatcher(
		value = "org/apache/kafka/clients/producer/internals/Sender",
		interfaceType = KafkaProducerSender.IKafkaSender.class,
		systemKey = "fr.mixin.kafka"
)
public class KafkaProducerSender {


	public interface IKafkaSender{}

	/**
	 * Its value is used only after an instanceof check, so anything that is not IKafkaMeta, null
	 * included, leads to a data source of "Unknown".
	 */
	@DynamicFieldGetter(value = "metadata")
	public Object $fr$getMetadata () { return null; }


	// Synthetically create one transaction per record, each spanning the mean duration of the request.
	@MethodReplacer(
			mappings = {
					@Mapping(
							newName = "org/apache/kafka/clients/ClientResponse",
							oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducerSender$Proxy$1"),
					@Mapping(
							newName = "org/apache/kafka/common/TopicPartition",
							oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducerSender$Proxy$2"),
					@Mapping(
							newName = "org/apache/kafka/clients/ClientRequest",
							oldName = "java/mixins/fusionreactor/api/kafka/KafkaProducerSender$Proxy$4")
			}
	)
	public void handleProduceResponse(Proxy$1 response, Map<Proxy$2, Object> batches, long now) {
		try {
			long totalRecords = 0;
			// Only batches implementing IProducerRecordCount add to the total, so a map with no
			// such batches gives zero and no transaction is created.
			for (Object batch : batches.values()) {
				if (batch instanceof ProducerBatchRecord.IProducerRecordCount) {
					totalRecords += ((ProducerBatchRecord.IProducerRecordCount) batch).$fr$recordCount();
				}
			}
			if (totalRecords != 0) {
				long responseStop = response.receivedTimeMs();
				long duration = response.requestLatencyMs();
				// Example: receivedTimeMs 1000 and latency 90 give requestStart 910; with 4
				// records the mean is 90/4 = 22.5, truncated to 22, so each transaction spans 910
				// to 932.
				long requestStart = responseStop - duration;
				long meanDuration = (long) ((double) duration / totalRecords);
				ITransactionFactory transactionFactory = Management.getTransactionFactory();
				Object metadata = $fr$getMetadata();
				// Each batch's count is read again here, so every counted record gets its own
				// transaction, and all of them share the same start and end rather than following
				// one another.
				for (Map.Entry<Proxy$2, Object> entry : batches.entrySet()) {
					Proxy$2 key = entry.getKey();
					Object batch = entry.getValue();
					int recordCount = 0;
					if (batch instanceof ProducerBatchRecord.IProducerRecordCount) {
						recordCount = ((ProducerBatchRecord.IProducerRecordCount) batch).$fr$recordCount();
					}
					for (int i = 0; i < recordCount; i++) {
						ITransaction t = null;
						try {
							t = transactionFactory.createSyntheticTransaction(
									"Kafka",
									"Producer",
									requestStart,
									requestStart + meanDuration);
							t.setDescription("TopicPartition: " + key.toString());
							t.setInternalProperty("__txn_ds_type", "framework");
							t.setInternalProperty("__txn_pivot", key.toString());
							if (metadata instanceof KafkaMetadata.IKafkaMeta) {
								t.setInternalProperty("__txn_data_source", ((KafkaMetadata.IKafkaMeta) metadata).$fr$getHostAddress(key));
							} else {
								t.setInternalProperty("__txn_data_source", "Unknown");
							}
						} catch (Throwable ignored){
							// do not allow transaction errors to break anything
						}finally {
							// t is null only if creation threw, so every transaction that was
							// created is closed, even when tagging failed partway.
							if (t != null){
								t.close();
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			// swallow errors
		}finally {
			// This runs after success or any swallowed error, so the response is always handled
			// with the original arguments.
			$fr$handleProduceResponse(response, batches, now);
		}
	}

	public void $fr$handleProduceResponse(Proxy$1 response, Map<Proxy$2, Object> batches, long now){}

	public class Proxy$4{
		public long sendTimeMs(){ return -1; }
	}

	public class Proxy$1 {

		public long receivedTimeMs(){ return -1; }

		public long requestLatencyMs(){ return  -1; }

		public Proxy$4 request() { return null; }
	}

	public class Proxy$2 {

	}

}
