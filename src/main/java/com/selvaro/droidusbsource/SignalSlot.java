/*
 * Connects Signals to Slots by method name through reflection. Each Slot resolves a public method
 * on its receiver using the signal's argument types, and emit passes its arguments first to
 * chained signals and then to each slot. Failures are printed rather than thrown, so a bad
 * connection shows up only on the console.
 */
package com.selvaro.droidusbsource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class SignalSlot {
    public static final class Slot  {
        public final Class<?>[] mArgts;
        public final Method mFn;
        public final String mFnName;
        public final Object mReceiver;

        /**
         * The method is looked up once, here; mFn is null if no public method with exactly these
         * parameter types exists.
         */
        public Slot(Object fnReceiver, String fnName, Class<?>[] argTypes) {
            this.mReceiver = fnReceiver;
            this.mFnName = fnName;
            this.mArgts = argTypes;
            this.mFn =  tryGetMethod(this.mReceiver, this.mFnName, this.mArgts);
        }

        /**
         * Prints the expected and received types after a failed call. A signal built with
         * Integer.TYPE and emitted with Integer 5 prints "expected args:int, " and "received
         * args:java.lang.Integer, ", which still matches, since invoke unboxes.
         */
        private void execDiagnosis(Object... calleeArgs) {
            String expectedStr = this.mArgts.length == 0 ? "void" : "";
            for (Class<?> expectecArg : this.mArgts) {
                expectedStr = expectedStr + expectecArg.getName() + ", ";
            }
            System.out.println("expected args:" + expectedStr);
            String resiveStr = calleeArgs.length == 0 ? "void" : "";
            for (Object receivedArg : calleeArgs) {
                resiveStr = resiveStr + (receivedArg == null ? "null" : receivedArg.getClass().getName()) + ", ";
            }
            System.out.println("received args:" + resiveStr);
            System.out.println("fn:" + this.mFn);
        }

        /**
         * getMethod sees only public methods, inherited ones included, and matches parameter types
         * exactly, so a slot for Integer.TYPE needs a method taking int, not Integer. The throw
         * and catch below only print a trace at this point when the lookup fails.
         */
        public static Method tryGetMethod(Object recevier, String fnName, Class<?>[] argTypes) {
            Method mtd = null;
            try {
                mtd = recevier.getClass().getMethod(fnName, argTypes);
                mtd.setAccessible(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (mtd == null) {
                try {
                    throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return mtd;
        }

        /**
         * An exception thrown inside the slot method arrives wrapped in InvocationTargetException
         * and is swallowed here. The emit goes on to the next slot.
         */
        public void exec(Object... args) {
            try {
                this.mFn.invoke(this.mReceiver, args);
                return;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                // mFn is null when connect found no such public method.
                e.printStackTrace();
            }
            execDiagnosis(args);
        }

        public String getMethodName() {
            return this.mFnName;
        }

        public Object getRecviver() {
            return this.mReceiver;
        }
    }

    public static final class Signal  {
        public final Class<?>[] mArgts;
        /**
         * Signals chained with connect(Signal); emit forwards to them with the same arguments.
         */
        public final ArrayList<Signal> mSignals = new ArrayList();
        public final ArrayList<Slot> mSlots = new ArrayList();

        /**
         * Copies the argument types into a new array, so the caller's array can change later
         * without affecting this signal.
         */
        public Signal(Class<?>... argtypes) {
            this.mArgts = new Class[argtypes.length];
            int i = 0;
            int length = argtypes.length;
            int j = 0;
            while (i < length) {
                this.mArgts[j] = argtypes[i];
                j++;
                i++;
            }
        }

        /**
         * The new slot takes this signal's argument types, so the named method must accept exactly
         * them.
         */
        public Slot connect(Object recvier, String slotFnName) {
            Slot newSlot = new Slot(recvier, slotFnName, this.mArgts);
            this.mSlots.add(newSlot);
            return newSlot;
        }

        public void connect(Signal pSignal) {
            this.mSignals.add(pSignal);
        }

        public void connect(Slot pSlot) {
            this.mSlots.add(pSlot);
        }

        /**
         * List.remove drops only the first equal entry, so a signal connected twice stays
         * connected once.
         */
        public void disconnect(Signal pSignal) {
            this.mSignals.remove(pSignal);
        }

        public void disconnect(Slot pSlot) {
            this.mSlots.remove(pSlot);
        }

        public void disconnectAll() {
            this.mSlots.clear();
            this.mSignals.clear();
        }

        /**
         * Removes only the first slot bound to this receiver and returns at once; a receiver
         * connected through several slots needs one call for each.
         */
        public void disconnectReceiver(Object receiver) {
            int nSlotCount = this.mSlots.size();
            for (int i = 0; i < nSlotCount; i++) {
                Slot slot = this.mSlots.get(i);
                if (slot.getRecviver().equals(receiver)) {
                    this.mSlots.remove(slot);
                    return;
                }
            }
        }

        /**
         * Chained signals fire before direct slots, each in connection order. Counts are taken
         * before each loop and the slots are copied before theirs, so a slot added during emit is
         * not called in this round, and one disconnected during it still is.
         */
        public void emit(Object... args) {
            int nSignalCount = this.mSignals.size();
            for (int i = 0; i < nSignalCount; i++) {
                this.mSignals.get(i).emit(args);
            }
            ArrayList<Slot> slots = new ArrayList(this.mSlots);
            int nSlotCount = slots.size();
            for (int i = 0; i < nSlotCount; i++) {
                slots.get(i).exec(args);
            }
        }
    }
}
