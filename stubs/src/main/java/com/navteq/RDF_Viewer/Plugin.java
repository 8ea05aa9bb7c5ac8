package com.navteq.RDF_Viewer;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Plain stand-in of the host viewer: the interface a plug-in implements. The host calls init1 with
 * the plug-in's config element and the session, init2 once its main component exists, and
 * shutdown when its window closes.
 */
public interface Plugin
{
    public void init1(String strPluginName, Element config, Properties ptrUserSessionState) throws Exception;

    public void init2(RDFViewerComponent mainComponent) throws Exception;

    public void shutdown();
}
