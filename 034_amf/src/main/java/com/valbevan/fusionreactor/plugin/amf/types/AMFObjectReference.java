package com.valbevan.fusionreactor.plugin.amf.types;

/**
 * This is a reference to an earlier object encountered in the AMF
 * and that contained in the object table.
 */
public class AMFObjectReference {

    /**
     * The index of the object in the object table
     */
    private int referenceIndex;
    
    
    /**
     * A pointer to the object that is referenced.
     */
    private Object referencee;
    
    /**
     * Constructor. Sets the index.
     * @param referenceIndex
     */
    public AMFObjectReference(int referenceIndex) {
        // The referencee stays null until resolved, and toString reports it as unresolved.
        this.referenceIndex = referenceIndex;
    }
    
    /**
     * @param referenceIndex
     */
    public AMFObjectReference(int referenceIndex, Object referencee) {
        this(referenceIndex);
        this.referencee = referencee;
    }
    
    
    /**
     * @return the index of the object in the object table
     */
    public int getReferenceIndex() {
        return referenceIndex;
    }

    /**
     * @param referenceIndex the index of the object
     */
    public void setReferenceIndex(int referenceIndex) {
        // Changing the index does not clear or update referencee; callers keep the two in step.
        this.referenceIndex = referenceIndex;
    }
    
    /**
     * Returns the direct pointer to the object that is referenced.
     * @return the direct pointer
     */
    public Object getReferencee() {
        return referencee;
    }
    
    
    /**
     * @param referenceObject
     */
    public void setReferencee(Object referenceObject) {
        this.referencee = referenceObject;
    }
    
    /**
     * Returns the string representation of this object.   
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // annotate the output
        String s = null;
        // Shows the resolved object when there is one, else only the index, e.g. "<Unresolved
        // reference to #3>".
        if(this.referencee != null) {
            // This calls the referencee's own toString, so a referencee that prints this reference
            // again would recurse.
            s = "<Reference to " + this.referencee + " (#" + referenceIndex + ")>";
        } else {
            s = "<Unresolved reference to #" + referenceIndex + ">";
        }
        return s;
    }
}
