package net.callevia.api.annotation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Checks a task class against the threading contract it declares with {@link AsyncReadOnly}. */
public final class ContractValidator {

    private ContractValidator() {}

    /**
     * The declaration problems of {@code type}, one message each; empty if it declares no contract or
     * keeps it. An {@code @AsyncReadOnly} class must be a {@link Runnable} task, and must not declare
     * mutable instance state (a non-final field), which a read-only task has no use for.
     */
    public static List<String> validate(Class<?> type) {
        List<String> problems = new ArrayList<>();
        if (type == null || !type.isAnnotationPresent(AsyncReadOnly.class)) return problems;
        String name = type.getName();
        if (!Runnable.class.isAssignableFrom(type)) {
            problems.add(name + " is @AsyncReadOnly but is not a Runnable task");
        }
        for (Field f : type.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (!Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !f.isSynthetic()) {
                problems.add(name + " is @AsyncReadOnly but declares the mutable field '" + f.getName() + "'");
            }
        }
        return problems;
    }
}
