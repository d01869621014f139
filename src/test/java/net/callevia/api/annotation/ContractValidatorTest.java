/*
 * Checks ContractValidator.validate on two @AsyncReadOnly classes, an unannotated class and null,
 * and expects problems only for the annotated class that is not a Runnable and has a non-final
 * instance field.
 */
package net.callevia.api.annotation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class ContractValidatorTest {
    @AsyncReadOnly
    static final class Keeps implements Runnable {
        /**
         * A non-final static field, which the validator is expected not to flag.
         */
        static int shared;
        final int limit = 1;
        public void run() {}
    }

    @AsyncReadOnly
    static final class Breaks {
        int count;
    }

    static final class Undeclared {
        int count;
    }

    @Test
    void onlyAnAsyncReadOnlyClassThatIsNotARunnableOrHasMutableStateHasProblems() {
        assertEquals(List.of(), ContractValidator.validate(Keeps.class));
        assertEquals(List.of(), ContractValidator.validate(Undeclared.class));
        assertEquals(List.of(), ContractValidator.validate(null));
        // Order matters: the test expects the not-a-Runnable problem first, then the one naming
        // the non-final field 'count'.
        List<String> problems = ContractValidator.validate(Breaks.class);
        assertEquals(2, problems.size(), problems::toString);
        assertTrue(problems.get(0).contains("not a Runnable"), problems::toString);
        assertTrue(problems.get(1).contains("'count'"), problems::toString);
    }
}
