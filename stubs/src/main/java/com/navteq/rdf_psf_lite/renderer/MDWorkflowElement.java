package com.navteq.rdf_psf_lite.renderer;

/**
 * Plain stand-in of the host viewer: one element of the map's drawing workflow. The map component
 * calls render of every registered element each time it paints.
 */
public interface MDWorkflowElement
{
    public void render(MDContext ptrDrawContext) throws Exception;
}
