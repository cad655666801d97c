package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.util.Option;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Records what happens when a compliance execution didn't run
 */
public class InterruptedComplianceExecution extends DefaultComplianceExecution implements Serializable {

    private final Compliance comp;

    /**
     * Create a new interrupted execution with the given compliance
     *
     * @param unknown execution result
     */
    public InterruptedComplianceExecution(Compliance unknown) {
        // The compliance is stored as supplied. getCompliance returns this same value.
        this.comp = unknown;
    }

    /**
     * Serialised as a proxy that carries only the compliance.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new InterruptedComplianceExecutionSerialisationProxy(this);
    }

    private static final class InterruptedComplianceExecutionSerialisationProxy implements Serializable {

        private final Compliance compliance;

        public InterruptedComplianceExecutionSerialisationProxy(InterruptedComplianceExecution exec) {
            this.compliance = exec.comp;
        }

        private Object readResolve() throws ObjectStreamException {
            return new InterruptedComplianceExecution(compliance);
        }
    }

    @Override
    public Compliance getCompliance() {
        return comp;
    }

    @Override
    public int getCost() {
        // Nothing ran, so the cost is zero and there is no exception.
        return 0;
    }

    /**
     * @param child about to be run
     * @return compliance execution result with unknown, completed compliance and zero cost
     */
    public static ComplianceExecution aboutToExecute(PolicyCommand child) {

        // The progress is COMPLETED even though the child never ran. The unknown compliance and
        // its message, naming the child's class, record the interruption.
        return new InterruptedComplianceExecution(
                ComplianceFactory.unknown("Interrupted before " +
                        child.getClass().getSimpleName() + " was executed", ComplianceProgress.COMPLETED));
    }

    @Override
    public Option<Throwable> getException() {
        return Option.none();
    }
}
