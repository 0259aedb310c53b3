/*
 * Shows one image, or one region of a tile image, at the position and size held in the inherited
 * bounds, and keeps that image matched to a tile, variant and palette index. A frame can be set
 * from one packed frame number (setFrame, setFrameByIndex) or from separate tile, variant and
 * palette parts (setFrameCentered, setFrameInternal). Each path swaps the tile through
 * Assets.variantTable when the palette index is above zero, drops the old image, loads the new one
 * and resizes bounds from Assets. onPaint draws the whole image when variant is -1 and a region
 * from Assets.drawOffsets otherwise. dispose goes through releaseImage like every frame change.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Widget {
    /**
     * Tile the image comes from, after any palette lookup; -1 means no tile.
     */
    public short tileIndex;
    /**
     * Region index within the tile; -1 means the whole tile image is drawn, and its full size is
     * used.
     */
    public short variant;
    private Image image;
    /**
     * Load mode the image was fetched with. Only values other than -1 and 0 are handed back to
     * Assets.releaseFrame, and 0 also makes onPaint draw nothing.
     */
    private byte loadedFlag;
    /**
     * Palette index of the current frame; when it is above zero it has already been applied to
     * tileIndex through Assets.variantTable.
     */
    public byte frameVariant;

   
    /**
     * Starts with zero size and load mode -1, so setFrame treats the frame as new and loads it
     * with mode -1.
     */
    public AnimatedSprite(int x, int posY, int frame) {   
        super(new Rect(x, posY, 0, 0));
        tileIndex = -1;
        loadedFlag = -1;
        frameVariant = 0;
        type = 3; 
        setFrame(x, posY, frame, loadedFlag);
    }
    
    /**
     * Same as the three-argument form, but the frame is loaded with the given mode, which setFrame
     * then stores in loadedFlag.
     */
    public AnimatedSprite(int x, int posY, int frame, byte loadFlag) { 
        super(new Rect(x, posY, 0, 0));
        tileIndex = -1;
        this.loadedFlag = -1;
        frameVariant = 0;
        type = 3;
        setFrame(x, posY, frame, loadFlag);
    }

    /**
     * Wraps a ready image: bounds take the image's size, and variant -1 makes onPaint draw it
     * whole from the top-left corner.
     */
    public AnimatedSprite(int x, int posY, Image image) {   
        
        super(new Rect(x, posY, 
            image.getWidth(), image.getHeight()));
        
        tileIndex = -1;
        variant = -1;
        loadedFlag = -1;
        frameVariant = 0;
        this.image = image;
     
        if(loadedFlag != -1) {
            if(loadedFlag != 0 && this.image != null)
                Assets.releaseFrame(tileIndex, loadedFlag);                
            loadedFlag = -1;                
            this.image = null;
            this.image = Assets.loadImage(tileIndex, (byte)-1);
            dirty = true;
            refresh();
        }
        layer = 0;
        type = 3;
       
    }

    /**
     * Moves the sprite and switches it to a packed frame number, and returns true when the
     * position, tile, variant, load mode or palette changed. Frame -1 gives tile -1, variant -1
     * and therefore zero size.
     */
    public final boolean setFrame(int x, int posY, int frame, byte loadFlag) {   
        
        boolean changed = false;

        short tile, varIdx;      
        byte  fv;
        if (frame == -1) {
            tile  = -1;
            varIdx = -1;
            fv    = 0;
        } else {
           tile  = (short)Assets.tileOf(frame);
           varIdx = (short)Assets.variantOf(frame);
           // A palette index above zero replaces the tile with its entry in Assets.variantTable,
           // so tileIndex holds the looked-up tile and not the base one.
           if((fv = (byte)Assets.paletteOf(frame)) > 0) {
               tile = (short)Assets.variantTable[tile][fv];
           }
        }

        if (super.bounds.x != x ||
            super.bounds.y != posY) {
                super.bounds.x = x;
            super.bounds.y = posY;
            changed = true;
        }
        // Any change of image identity or load mode drops the old image first, so a frame loaded
        // with a mode other than -1 or 0 goes back through Assets.releaseFrame before the next
        // load.
        if (tile != tileIndex || varIdx != this.variant || 
            loadedFlag != loadFlag || frameVariant != fv) {
            changed = true;
            releaseImage();
            // Size is recomputed only when tile or variant change; a change of load mode alone
            // keeps the current bounds.
            if (tile != tileIndex || varIdx != this.variant) {
                tileIndex = tile;
                this.variant  = varIdx;
                if (this.variant == -1) {
                    super.bounds.width = (tileIndex != -1) ? Assets.widthOfTile(tileIndex) : 0;
                    super.bounds.height = (tileIndex != -1) ? Assets.heightOfTile(tileIndex) : 0;
                } else {
                    super.bounds.width = Assets.widthOf(tileIndex,
                        this.variant); 
                    super.bounds.height = Assets.heightOf(tileIndex, 
                        this.variant); 
                }
            }
            image = Assets.loadImage(tileIndex, loadFlag);
            loadedFlag = loadFlag;
            frameVariant = fv;
        }
        // Any change clears the inherited clip state, which was set up for the old position or
        // size.
        if(changed) {
            hasClip = false;
            clipArea = null;
        }
        return changed;
    }

    /**
     * Every event only marks the sprite dirty; id and arg are not read.
     */
    public final void handleEvent(int id, int arg) {
        dirty = true;
    }

    /**
     * Switches to a tile, variant and palette index given separately, and does nothing when all
     * three already match. When center is true, the resized bounds are centred on the old ones;
     * otherwise the top-left corner stays where it was.
     */
    public final void setFrameCentered(int tile, int variant,
                                         int variantIdx, boolean center) {

        // Tiles from 190 up skip the palette lookup and are used as given, while frameVariant
        // still records variantIdx.
        if (variantIdx > 0 && tile < 190) {
            tile = Assets.variantTable[tile][variantIdx];
        }

        if (tileIndex != tile || this.variant != variant || frameVariant != variantIdx) {
            releaseImage();
            // Copy is taken before resizing, because bounds is changed in place below.
            Rect oldBounds = new Rect(super.bounds);
            tileIndex = (short)tile;
            this.variant  = (short)variant;
            frameVariant = (byte)variantIdx;
            // Images loaded by tile here carry loadedFlag -1, so releaseImage never passes them to
            // Assets.releaseFrame.
            loadedFlag   = -1;
            image = Assets.loadTileImage(tileIndex);
            dirty = true;

            refresh();
            if(this.variant >= 0) {
                super.bounds.setSize(Assets.widthOf(tileIndex, 
                    this.variant),
                        Assets.heightOf(tileIndex, 
                            this.variant));
            } else {
                super.bounds.setSize(Assets.widthOfTile(tileIndex),
                    Assets.heightOfTile(tileIndex));
            }
            if(center) {
                Rect r = super.bounds;
                r.centerHorizontally(oldBounds, false);
                r.centerVertically(oldBounds, false);
            }
        }
       
    }

    /**
     * Makes the same change as setFrameCentered, but places the resized bounds against the old
     * ones with Rect.alignTo and the given anchor instead of centring them.
     */
    private void setFrameInternal(int tile, int variant,
                                                int variantIdx, int anchor) {  
        
        if (variantIdx > 0 && tile < 190) {
            tile = Assets.variantTable[tile][variantIdx];
        }

        if (tileIndex != tile || this.variant != variant ||
            frameVariant != variantIdx) {
            releaseImage();
            Rect oldBounds = new Rect(super.bounds);

            tileIndex = (short)tile;
            this.variant  = (short)variant;
            frameVariant = (byte)variantIdx;
            loadedFlag   = -1;
            image = Assets.loadTileImage(tileIndex);
            dirty = true;

            refresh();

            if(this.variant >= 0) {
                super.bounds.setSize(Assets.widthOf(tileIndex, 
                    this.variant),
                        Assets.heightOf(tileIndex, this.variant));
            } else {
                super.bounds.setSize(Assets.widthOfTile(tileIndex),
                    Assets.heightOfTile(tileIndex));
            }
            super.bounds.alignTo(oldBounds, anchor);
        }
        
    }

    /**
     * Changes tile and variant but keeps the current palette index.
     */
    public final void setFrameKeepVariant(int tile, int variant, int anchor) {
        setFrameInternal(tile, variant, frameVariant, anchor);
    }
    
    /**
     * Same as setFrameKeepVariant with anchor 3.
     */
    public final void setVariant(int tile, int variant) {      
        setFrameInternal(tile, variant, frameVariant, 3);
    }
    
    /**
     * Splits a packed frame number with the Assets helpers and passes the parts to
     * setFrameCentered without centring when center is false.
     */
    public final void setFrameByIndex(int index, boolean center) {      
        setFrameCentered(Assets.tileOf(index), Assets.variantOf(index), 
            Assets.paletteOf(index), center);
    }

    /**
     * Rebuilds a packed frame number from tile, variant and palette. When the palette index is
     * above zero, the tile first goes through Assets.resolveFrame.
     */
    public final int getFrameId() {
        if (frameVariant > 0) {
            int packed = Assets.resolveFrame(tileIndex, frameVariant);
            return Assets.lookupFrame(packed, variant, frameVariant);
        }
        return Assets.lookupFrame(tileIndex, variant, frameVariant);
    }

    /**
     * Draws nothing for load mode 0 or an empty clip. Any exception thrown while drawing is
     * caught, so the area is simply left unpainted.
     */
    public final void onPaint(Graphics graphics) {
         
        if(loadedFlag == 0)
            return;
        if(graphics.getClipWidth() == 0 || 
            graphics.getClipHeight() == 0)
            return;
        try {
            // Falls back to the plain tile image when no image is held.
            Image frameImage = image != null ? image :
                Assets.loadTileImage(tileIndex);
            if (variant == -1 || tileIndex < 0) {
                graphics.drawImage(frameImage, super.bounds.x, 
                   super.bounds.y, Graphics.TOP | Graphics.LEFT);
            } else {
                Assets.drawRegion(graphics, frameImage, 
                  Assets.drawOffsets[tileIndex][variant], super.bounds.x, 
                      super.bounds.y);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Returns at once for the same palette index. Otherwise it takes the tile that
     * Assets.resolveFrame gives for the new index, keeping only its low 16 bits, and switches with
     * centring off, so the top-left corner stays put.
     */
    public final void setVariantIndex(int index) {
        if (frameVariant == index) {
            return;
        }
        setFrameCentered(
            Assets.resolveFrame(tileIndex, index) & 0xFFFF,
                variant, index, false);
    }

    /**
     * Only load modes other than 0 and -1 are handed back to Assets.releaseFrame; the image
     * reference is dropped in every case.
     */
    private void releaseImage() {
        if (loadedFlag != 0 && loadedFlag != -1) {
            Assets.releaseFrame(tileIndex, loadedFlag);
        }
        image = null;
    }

    public final void dispose() {
        releaseImage();
    }
    
}
