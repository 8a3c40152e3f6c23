package com.rennotec.client.screen;

/**
 * A settings control that knows its default value and can be reverted to it.
 */
interface DefaultSetting {
    /**
     * Controls that always have a default need not override this.
     */
    default boolean hasDefault() {
        return true;
    }

    boolean differsFromDefault();

    void revertToDefault();
}
