/*
 * Replacement for the com.fg.ftreenodes tree node library, written from this project's calls.
 */
package com.fg.ftreenodes;

import java.awt.Color;
import java.awt.Image;

/**
 * Display settings shared by the nodes of one kind. Folder bars and flattening are only kept.
 */
public class CommonSettings {

    Image labelImage;
    boolean allowsChildren;
    Color folderBackground;
    boolean folderBarDecorated;
    boolean allowsFlattening;

    public CommonSettings setLabelImage(Image labelImage) {
        this.labelImage = labelImage;
        return this;
    }

    public CommonSettings setAllowsChildren(boolean allowsChildren) {
        this.allowsChildren = allowsChildren;
        return this;
    }

    public CommonSettings setFolderBackground(Color folderBackground) {
        this.folderBackground = folderBackground;
        return this;
    }

    public CommonSettings setFolderBarDecorated(boolean folderBarDecorated) {
        this.folderBarDecorated = folderBarDecorated;
        return this;
    }

    public CommonSettings setAllowsFlattening(boolean allowsFlattening) {
        this.allowsFlattening = allowsFlattening;
        return this;
    }

    public Image getLabelImage() {
        return labelImage;
    }

    public Color getFolderBackground() {
        return folderBackground;
    }
}
