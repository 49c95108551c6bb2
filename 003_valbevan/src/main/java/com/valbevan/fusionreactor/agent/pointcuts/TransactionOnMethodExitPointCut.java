package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.OnMethodExitAdviceAdapter;
import com.valbevan.fusionreactor.agent.exceptions.PointCutException;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Pointcut that closes, on method exit, the nearest transaction whose flavour starts with this
 * pointcut's flavour. The flavour is read from args[5], the properties array that subclasses
 * build.
 */
public abstract class TransactionOnMethodExitPointCut extends AbstractPointCut {

	
	/**
	 * Set only by the checked constructor. The no-arg constructor leaves it null.
	 */
	private TransactionOnMethodEnterPointCut onMethodEnterPointCut;
	
	/**
	 * Creates a new TransactionOnMethodExitPointCut. A TransactionOnMethodExitPointCut can ONLY add a transaction
	 * naming pointcut when a TransactionOnMethodEnterPointCut has been passed to it.
	 * 
	 * @param onMethodEnterPointCut
	 * @throws PointCutException if onMethodEnterPointCut is null
	 */
	public TransactionOnMethodExitPointCut(TransactionOnMethodEnterPointCut onMethodEnterPointCut) throws PointCutException {
		super();
		if(onMethodEnterPointCut == null){
			throw new PointCutException("onMethodEnterPointCut cannot be null for a TransactionOnMethodExitPointCut");
		}
		this.onMethodEnterPointCut = onMethodEnterPointCut;
	}
	
	/**
	 * Creates a new TransactionOnMethodExitPointCut without an associated TransactionOnMethodEnterPointCut.
	 */
	public TransactionOnMethodExitPointCut(){
	}
	
	
	@Override
	public TransactionAdvice getAdvice(Object[] args) {
		return new TransactionAdvice(args) {
			
			@Override
			public void start(Object[] args) {
				// nothing to do at start
			}
			
			@Override
			public void error(Object [] args) { 	
				try{
					if(AgentImplementationHook.getTransit() != null)
					{
						// only record the throwable when the method exited via ATHROW (191)
						BaseTransaction baseTransaction = AgentImplementationHook.getTransit().getActiveTransaction();
						// args[8] holds the exit opcode. Only an exit by ATHROW (191) records
						// args[9] as the trapped throwable. Any other exit just closes the
						// transaction.
						if(baseTransaction != null && (Integer)args[8] == Opcodes.ATHROW) {
								baseTransaction.setTrappedThrowable((Throwable)args[9]);
						}
					}
				}catch (Throwable t) {
				}finally{
					// The finally block makes sure the transaction is closed even when reading the
					// throwable fails.
					finish(args);
				}
			}
			
			@Override
			public void finish(Object [] args){
				try{
					// Unlike error, getTransit() is not null-checked here. A null transit throws
					// and is swallowed by the catch below, so nothing is closed.
					BaseTransaction baseTransaction = AgentImplementationHook.getTransit().getActiveTransaction();
					if(baseTransaction != null) { 
						String clazz = (String)args[0];	
						Object target = args[1];
						String method = (String)args[2];			
						String desc = (String)args[3];	
						Object[] methodArgs = (Object[])args[4];
						Object[] pointcutProperties = (Object[])args[5];
							
						// loop through parents until we find one with a matching flavour and close it
						// check the first 100
						int maxParentsCheck = 100;
						
						// Element 0 of the pointcut properties must be the flavour string. A null
						// flavour makes startsWith throw, and the catch swallows it.
						String flavor = (String)pointcutProperties[0];
						
						// The walk up the parents is capped at 100 hops, so a long or cyclic
						// parent chain cannot loop forever. Only the first match is closed.
						while(baseTransaction != null && maxParentsCheck-- > 0){
							if(baseTransaction.getFlavor().startsWith(flavor)){
								baseTransaction.close();
								break;
							}
							baseTransaction = baseTransaction.getParent();
						}
					}
				}catch (Throwable t) {
					// swallow for safety
				} 
			}
		};
	}

	@Override
	public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name,
		   String desc) {
		return new OnMethodExitAdviceAdapter(cn, Opcodes.ASM5, methodVisitor, className, access, name, desc, this) {
		};
	}

	protected TransactionOnMethodEnterPointCut getOnMethodEnterPointCut() {
		return onMethodEnterPointCut;
	}
	
}
