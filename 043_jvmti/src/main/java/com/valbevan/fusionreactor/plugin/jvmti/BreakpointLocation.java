package com.valbevan.fusionreactor.plugin.jvmti;

import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.impl.AbstractLocation;
import com.valbevan.fusionreactor.plugin.jvmti.impl.Signature;
import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
*
* An implementation of ILocation that contains the information needed to define a breakpoint.
* <p>
* Instances of this class are based on the hashcode and equals methods of {@link
* java.lang.reflect.Member} and a location within that member
*/
public final class BreakpointLocation extends AbstractLocation implements ILocation {

    private final Member member;

    private final long location;

    private Integer lineNumber;

    /**
     * Creates an instance of BreakpointLocation.
     * 
     * @param member
     *            the method or constrcutor containing the breakpoint
     * @param location
     *            the position within the member
     */
    public BreakpointLocation(Member member, long location) {
        if (member == null)
            throw new IllegalArgumentException("member is null");
        // Only methods and constructors are accepted, so later code can treat any member that is
        // not a Method as a Constructor.
        if (!(member instanceof Constructor || member instanceof Method))
            throw new IllegalArgumentException("member must be either a Constructor or Method");
        this.member = member;
        this.location = location;
    }

    /**
     * Return the member that contains this breakpoint
     */
    @Override
    public Member getMember() {
        return member;
    }

    /**
     * Return the class that contains the member that contains this breakpoint
     */
    public Class getMemberClass() {
        return member.getDeclaringClass();
    }

    /**
     * Return the signature of the member that contains this breakpoint
     */
    public String getMemberSignature() {
        if (member instanceof Method)
            return member.getName() + Signature.getSignature((Method) member);
        else if (member instanceof Constructor) {
            // A static Constructor is reported under the class-initialiser name; an instance one
            // gets the instance-initialiser name.
            if (Modifier.isStatic(member.getModifiers())) {
                return "<clinit>" + Signature.getSignature((Constructor) member);
            }
            return "<init>" + Signature.getSignature((Constructor) member);
        }
        // Reached only if the constructor check is bypassed, since the constructor rejects every
        // other member type.
        return "";
    }

    /**
     * Return the position inside the member that this breakpoint relates to
     *
     * @return
     */
    public long getLocation() {
        return location;
    }

    /**
     * Resolves the bytecode position to a source line once and caches it; later calls reuse the
     * cached value without querying JvmtiApi again.
     */
    public int getLineNumber() {
        if (lineNumber == null) {
            PositionToLineNumber lookup = new PositionToLineNumber(location);
            if (member instanceof Method)
                JvmtiApi.getLineNumbersForMethod((Method) member, lookup);
            else
                JvmtiApi.getLineNumbersForConstructor((Constructor) member, lookup);
            // Whatever the lookup reports is cached, so a failed lookup is also remembered for
            // this instance.
            lineNumber = lookup.getLineNumber();
        }
        return lineNumber;
    }

    @Override
    public int hashCode() {
        // Combines the member hash with the location hash so two breakpoints in one member at
        // different positions hash differently, matching equals.
        return member.hashCode() ^ LongUtils.hashCode(location);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof BreakpointLocation) {
            BreakpointLocation pos = (BreakpointLocation) object;
            // Equality needs both the same position and an equal member; the line-number cache is
            // ignored.
            if (pos.location == location && pos.member.equals(member)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return super.toString() + ":" + member + "@" + location;
    }

    public StackTraceElement toStackTraceElement() {
        String source = JvmtiApi.getSourceFileName(member.getDeclaringClass());
        // An empty source name is turned into null so the stack element reads as having no source
        // file.
        if (source != null && source.isEmpty()) {
            source = null;
        }
        String classname = member.getDeclaringClass().getName();
        if (member instanceof Method) {
            Method method = (Method) member;
            if (isNative(method)) {
                // A line number of -2 is the StackTraceElement convention for a native method.
                return new StackTraceElement(classname, method.getName(), source, -2);
            }
            return new StackTraceElement(classname, method.getName(), source, getLineNumber());
        } else if (member instanceof Constructor) { // member instanceof Constructor
            Constructor constructor = (Constructor) member;
            String name = Modifier.isStatic(constructor.getModifiers()) ? "<clinit>" : "<init>"; //$NON-NLS-1$ //$NON-NLS-2$
            return new StackTraceElement(classname, name, source, getLineNumber());
        }
        // member is apparently neither Method nor Constructor
        return new StackTraceElement("", member.toString(), source, (int) location);
    }

    public boolean isNative(Method m) {
        return (m.getModifiers() & Modifier.NATIVE) > 0;
    }

    /**
     * Returns the first method, then constructor, whose line table contains the line, or null if
     * none does. Methods are checked before constructors, so a line shared by both resolves to the
     * method.
     */
    public static BreakpointLocation findLocationForLineNumber(Class clazz, int lineNumber) {
        // One listener is reused across all members; once a match is set the search returns at
        // once, so earlier members never leak a position into later ones.
        LineNumberToPosition lnc = new LineNumberToPosition(lineNumber);
        for (Method m : clazz.getDeclaredMethods()) {
            JvmtiApi.getLineNumbersForMethod(m, lnc);
            if (lnc.getLocation() != -1) {
                return new BreakpointLocation(m, lnc.getLocation());
            }
        }
        for (Constructor c : clazz.getDeclaredConstructors()) {
            JvmtiApi.getLineNumbersForConstructor(c, lnc);
            if (lnc.getLocation() != -1) {
                return new BreakpointLocation(c, lnc.getLocation());
            }
        }
        return null;
    }

}
