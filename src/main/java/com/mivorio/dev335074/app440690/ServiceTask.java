package com.mivorio.dev335074.app440690;

/**
 * Marks a service that the screens reach through a ServiceBinder; it declares nothing.
 */
public interface ServiceTask
{
}
