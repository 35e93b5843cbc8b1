/*
 * Shows a menu of ten help titles, drawn as images, in a panel that slides in from above; opening
 * a title shows its tip as wrapped text that scrolls inside a gap opened next to the selected row.
 * handleKey only changes selection and flags, update runs the gap, text scroll and exit
 * animations, and render draws everything while also stepping the slide-in, fade, arrow bob and
 * title marquee. Keys, update and render share one invariant: selectedIndex always equals topIndex
 * plus cursorRow. The tip text is wrapped lazily in render once the gap has fully opened, and it
 * is thrown away when the tip closes.
 */
package unnamed;

import java.util.Vector;

import J2ME.Scene;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen implements Scene {
    /**
     * One tip per help title, indexed by selectedIndex; the ten entries line up with the ten
     * helpImages and the ten itemOffsets.
     */
    private String[] tips = new String[]{"Ấn phím 4 và 6, để di chuyển sang trái và sang phải. Ấn phím 2 để nhảy lên.",
            "Trong trò chơi, ấn phím 5 để tấn công,sau khi đánh trúng địch sẽ xuất hiện đòn tấn công liên hoàn.",
            "Sau khi trang bị vũ khí xong, ấn phím 5 để dùng vũ khí tấn công. Khi dùng súng thì bạn phải chú ý vì đạn có số lượng hạn chế, sau khi dùng hết đạn, nếu có đạn tương ứng thì sẽ tiến hành nạp đạn, nếu không sẽ tự động chuyển sang tấn công bằng tay. Vũ khí Côn sẽ có giới hạn của độ bền, khi độ bền thời hạn là 0, vũ khí sẽ tự biến mất.", "Khi góc trên bên trái của trò chơi thanh năng lượng đã được nạp đầy, hãy ấn phím 0, có thể sử dụng nguồn năng lượng đó . Trong một đoạn thời gian ngắn, nguồn năng lượng đó mang lại cho nhân vật Johnny một sức mạnh thần kỳ.",
            "Trong khi chiến đấu, lúc quân địch sẽ bị choáng váng đầu óc, trên màn hình sẽ xuất hiện một phím tương ứng, ấn vào phím đó thì bạn có thể tiêu diệt địch với các cú đánh đặc biệt.",
            "Trong khi chơi, bạn ấn phím bên phải. Lựa chọn ba lô, di chuyển con trỏ đến vũ khí và trang thiết bị thích hợp,sau đó ấn phím 5 để lựa chọn.",
            "Trong khi chơi, bạn ấn phím bên phải. Lựa chọn ba lô, di chuyển con trỏ đến vũ khí và trang thiết bị thích hợp,sau đó ấn phím 5 để lựa chọn.",
            "Sau khi tiêu diệt xong địch, nhân vật sẽ nhận được một món đồ có giá trị. Người chơi  có thể gặp thương nhân bí ẩn và tiến hành nâng cấp món đồ đó.",
            "Trong khi chơi, chỉ có thể vào phòng của thương nhân bí ẩn để có thể tiến hành mua đồ.",
            "Khi bạn lấy được súng trong trò chơi,bạn có thể gặp thương nhân bí ẩn để nâng cấp. Mỗi lần nâng cấp đều mất 1 khoản tiền nhất định."};
    /**
     * Absolute index of the highlighted title, from 0 to 9; it cannot change while a tip is open,
     * because up and down then steer the text instead.
     */
    private int selectedIndex;
    private boolean tipOpen;
    private boolean leaving;
    /**
     * Set by update once scrollOffset reaches its full size; render waits for it before wrapping
     * or drawing text.
     */
    private boolean textReady;
    /**
     * 0 lets the text drift upward at step 1, 1 scrolls it upward with growing speed, and 2
     * scrolls it downward with growing speed.
     */
    private int scrollDir;
    private Vector wrappedLines;
    /**
     * Vertical offset of the whole panel: -200 is off screen, 0 is in place, and it moves 20 per
     * step.
     */
    private int slideY;
    private int panelX;
    private int panelY;
    private int fadeLevel;
    /**
     * Size of the gap opened for tip text: positive pushes lower rows down, negative lifts upper
     * rows, 0 is closed.
     */
    private int scrollOffset;
    /**
     * Number of title rows shown at once, so cursorRow runs 0 to 5 and topIndex 0 to 4.
     */
    private int visibleRows;
    private int topIndex;
    private int cursorRow;
    private int lineCount;
    private int bobDir;
    private int bobOffset;
    /**
     * Pixel offset of the first tip line inside the three-line text window; it starts one window
     * below, so text enters from the bottom.
     */
    private int textScroll;
    /**
     * Current text scroll speed in pixels per update, from 1 up to 6.
     */
    private int scrollStep;
    /**
     * Per-title horizontal marquee offset, all reset to 0 whenever the selection moves.
     */
    private int[] itemOffsets;
    private Image titleImage;
    private Image[] helpImages;

    public HelpScreen() {
        // The panel starts 200 pixels up and render slides it down by 20 per frame, so it arrives
        // after 10 frames.
        this.slideY = -200;
        this.panelX = 55;
        this.panelY = 45;
        // fadeLevel falls by 10 per frame in render, from 50 to 0 over 5 frames.
        this.fadeLevel = 50;
        this.visibleRows = 6;
        this.textScroll = UiMetrics.fontHeight * 3;
        this.scrollStep = 1;
        this.itemOffsets = new int[10];
        loadImages();
        // The header and soft-key bar slide back in while this screen opens.
        GameManager.instance.gameData.screenOpened = true;
    }

    @Override // J2ME.Scene
    public final void handleKey( int code ) {
        switch ( code ) {
            // Codes 50 and -1 move up; with a tip open they instead scroll the text down.
            case 50:
            case -1:
                if ( this.tipOpen ) {
                    this.scrollDir = 2;
                    return;
                } else if ( this.selectedIndex > 0 ) {
                    this.selectedIndex--;
                    // Clearing every marquee offset makes the newly selected title start at its
                    // left edge.
                    for ( int i = 0; i < this.itemOffsets.length; i++ ) {
                        this.itemOffsets[ i ] = 0;
                    }
                    // The highlight moves within the visible rows until it reaches the top, then
                    // the list itself scrolls; either way selectedIndex stays topIndex plus
                    // cursorRow.
                    if ( this.cursorRow > 0 ) {
                        this.cursorRow--;
                        return;
                    } else {
                        this.topIndex--;
                        return;
                    }
                } else {
                    return;
                }
            // Code -5 toggles the tip; opening only sets the flag and update then grows the gap,
            // while closing restores the text state so the next tip is wrapped again for whatever
            // title is then selected.
            case -5:
                this.tipOpen = !this.tipOpen;
                if ( !this.tipOpen ) {
                    this.wrappedLines = null;
                    this.textReady = false;
                    this.scrollDir = 0;
                    this.scrollStep = 1;
                    this.textScroll = UiMetrics.fontHeight * 3;
                    return;
                }
                return;
            case 56:
            case -2:
                if ( this.tipOpen ) {
                    this.scrollDir = 1;
                    return;
                } else if ( this.selectedIndex < this.helpImages.length - 1 ) {
                    this.selectedIndex++;
                    for ( int i2 = 0; i2 < this.itemOffsets.length; i2++ ) {
                        this.itemOffsets[ i2 ] = 0;
                    }
                    // At the bottom visible row the list scrolls instead, e.g. cursorRow 5 with
                    // topIndex 0 and selection 5 becomes topIndex 1 with selection 6.
                    if ( this.cursorRow < this.visibleRows - 1 ) {
                        this.cursorRow++;
                        return;
                    } else {
                        this.topIndex++;
                        return;
                    }
                } else {
                    return;
                }
            case -7:
                // Closes the open tip first; otherwise starts leaving the screen
                if ( this.tipOpen ) {
                    this.tipOpen = false;
                    this.textReady = false;
                    this.wrappedLines = null;
                    this.scrollDir = 0;
                    this.scrollStep = 1;
                    this.textScroll = UiMetrics.fontHeight * 3;
                    return;
                }
                this.leaving = true;
                return;
            // Code 1000 drops back to the slow upward drift at step 1.
            case 1000:
                this.scrollDir = 0;
                this.scrollStep = 1;
                return;
            default:
                return;
        }
    }

    @Override // J2ME.Scene
    public final void update() {
        if ( this.tipOpen ) {
            // The gap opens below the selection when it sits in the top three rows and above it
            // otherwise; e.g. with fontHeight 12 the target is 36, reached after steps of 10, 20,
            // 30 and a clamp to 36, and that clamp is what sets textReady.
            if ( this.cursorRow < 3 ) {
                if ( this.scrollOffset < UiMetrics.fontHeight * 3 ) {
                    this.scrollOffset += 10;
                    if ( this.scrollOffset >= UiMetrics.fontHeight * 3 ) {
                        this.scrollOffset = UiMetrics.fontHeight * 3;
                        this.textReady = true;
                    }
                }
            } else if ( this.scrollOffset > -UiMetrics.fontHeight * 3 ) {
                this.scrollOffset -= 10;
                if ( this.scrollOffset <= -UiMetrics.fontHeight * 3 ) {
                    this.scrollOffset = -UiMetrics.fontHeight * 3;
                    this.textReady = true;
                }
            }
            // Directions 0 and 1 both scroll upward; once the last line has passed above the
            // window (textScroll plus fontHeight times lineCount at or below 0), the text restarts
            // one window below.
            if ( this.scrollDir < 2 ) {
                if ( this.scrollDir == 1 && this.scrollStep < 6 ) {
                    this.scrollStep++;
                }
                if ( this.textScroll + (UiMetrics.fontHeight * this.lineCount) > 0 ) {
                    this.textScroll -= this.scrollStep;
                } else {
                    this.textScroll = UiMetrics.fontHeight * 3;
                }
            } else if ( this.scrollDir == 2 ) {
                if ( this.scrollStep < 6 ) {
                    this.scrollStep++;
                }
                if ( this.textScroll < UiMetrics.fontHeight * 3 ) {
                    this.textScroll += this.scrollStep;
                } else {
                    this.textScroll = -UiMetrics.fontHeight * this.lineCount;
                }
            }
        } else if ( this.cursorRow < 3 ) {
            if ( this.scrollOffset > 0 ) {
                this.scrollOffset -= 10;
                if ( this.scrollOffset < 0 ) {
                    this.scrollOffset = 0;
                }
            }
        } else if ( this.scrollOffset < 0 ) {
            this.scrollOffset += 10;
            if ( this.scrollOffset > 0 ) {
                this.scrollOffset = 0;
            }
        }
        if ( !this.leaving ) {
            return;
        }
        // Leaving reverses the entrance: the panel rises 20 per update, and while fadeLevel is
        // below 50 it also rises by 10 and the shared slideOffset grows by 12.
        if ( this.slideY > -200 ) {
            this.slideY -= 20;
            if ( this.fadeLevel < 50 ) {
                GameManager.instance.gameData.slideOffset += 12;
                this.fadeLevel += 10;
                return;
            }
            return;
        } else if ( GameManager.instance.sceneCounter == 1 ) {
            if ( GameManager.instance.levelScene != null ) {
                GameManager.instance.switchScene( 7 );
            }
            if ( GameManager.instance.vehicleScene != null ) {
                GameManager.instance.switchScene( 8 );
                return;
            }
            return;
        } else if ( GameManager.instance.sceneCounter != 0 ) {
            return;
        } else {
            GameManager.instance.switchScene( 3 );
            return;
        }
    }

    @Override // J2ME.Scene
    public final void render(Graphics g) {
        GameManager.instance.gameData.drawBackground(g, 1);
        GameManager.instance.gameData.drawHeader(g, 0, 1);
        // Keeps the panel out of the top 33 pixels while it slides down from above.
        g.setClip(0, 33, 240, 320);
        GameManager.instance.gameData.drawPanel(g, this.panelX, this.panelY, 130, 190, 0, this.slideY);
        GameManager.instance.gameData.cursorSprite.setSequence(0);
        GameManager.instance.gameData.cursorSprite.setX(75);
        GameManager.instance.gameData.cursorSprite.setY(42 + this.slideY);
        GameManager.instance.gameData.cursorSprite.draw(g);
        GameManager.instance.gameData.cursorSprite.setX(165);
        GameManager.instance.gameData.cursorSprite.draw(g);
        GameManager.instance.gameData.cursorSprite.nextFrame();
        g.drawImage(this.titleImage, 120, 48 + this.slideY, 17);
        // Draws the position as selected number, digit image 10, then total count, centred at x
        // 120.
        GameManager.instance.gameData.drawNumberRight(g, 116, 50 + this.slideY, this.selectedIndex + 1);
        g.drawImage(GameManager.instance.gameData.digitImages[10], 120, 50 + this.slideY, 17);
        GameManager.instance.gameData.drawNumber(g, 123, 50 + this.slideY, this.helpImages.length);
        g.drawImage(GameManager.instance.gameData.arrowImages[2], 120, 65 + this.slideY + this.bobOffset, 17);
        g.drawImage(GameManager.instance.gameData.arrowImages[3], 120, 210 + this.slideY - this.bobOffset, 17);
        // The two arrows bob in opposite directions over offsets 0 to 4, one pixel per frame.
        if ( this.bobDir == 0 ) {
            if ( this.bobOffset < 4 ) {
                this.bobOffset++;
            } else {
                this.bobDir = 1;
            }
        } else if ( this.bobDir == 1 ) {
            if ( this.bobOffset > 0 ) {
                this.bobOffset--;
            } else {
                this.bobDir = 0;
            }
        }
        // While a gap is open, drawing is clipped to the list area so shifted rows cannot spill
        // outside it.
        if ( this.scrollOffset != 0 ) {
            g.setClip(0, 85, 240, (18 + UiMetrics.fontHeight) * 3 + 4);
        }
        // One extra row background is drawn past the last visible row; only rows below topIndex
        // plus visibleRows get a title image, which keeps the index within the ten images.
        for ( int i2 = this.topIndex; i2 < this.topIndex + this.visibleRows + 1; i2++ ) {
            // Rows at or above the selection stay put and lower rows follow scrollOffset; the else
            // branch below does the reverse for a selection in the lower rows, with the highlight
            // moving together with its row.
            if ( this.cursorRow < 3 ) {
                if ( i2 <= this.selectedIndex ) {
                    g.drawImage(GameManager.instance.gameData.rowBackground, 120, 87 + ((i2 - this.topIndex) * 18) + this.slideY, 17);
                    g.setColor(68, 55, 38);
                    if ( this.selectedIndex == i2 ) {
                        g.fillRect(this.panelX + 8, 89 + (this.cursorRow * 18) + this.slideY, 114, 16);
                    }
                    if ( i2 < this.topIndex + this.visibleRows ) {
                        // Clipping to x 62 to 178 keeps each title and its marquee inside the
                        // 116-pixel row.
                        g.setClip(62, 0, 116, 320);
                        g.drawImage(this.helpImages[ i2 ], 62 + this.itemOffsets[ i2 ], 91 + ((i2 - this.topIndex) * 18) + this.slideY, 20);
                        g.setClip(0, 0, 240, 320);
                    }
                } else {
                    g.drawImage(GameManager.instance.gameData.rowBackground, 120, 87 + ((i2 - this.topIndex) * 18) + this.slideY + this.scrollOffset, 17);
                    if ( i2 < this.topIndex + this.visibleRows ) {
                        g.setClip(62, 0, 116, 320);
                        g.drawImage(this.helpImages[ i2 ], 62 + this.itemOffsets[ i2 ], 91 + ((i2 - this.topIndex) * 18) + this.slideY + this.scrollOffset, 20);
                        g.setClip(0, 0, 240, 320);
                    }
                }
            } else if ( i2 > this.selectedIndex ) {
                g.drawImage(GameManager.instance.gameData.rowBackground, 120, 87 + ((i2 - this.topIndex) * 18) + this.slideY, 17);
                if ( i2 < this.topIndex + this.visibleRows ) {
                    g.setClip(62, 0, 116, 320);
                    g.drawImage(this.helpImages[ i2 ], 62 + this.itemOffsets[ i2 ], 91 + ((i2 - this.topIndex) * 18) + this.slideY, 20);
                    g.setClip(0, 0, 240, 320);
                }
            } else {
                g.drawImage(GameManager.instance.gameData.rowBackground, 120, 87 + ((i2 - this.topIndex) * 18) + this.slideY + this.scrollOffset, 17);
                g.setColor(68, 55, 38);
                if ( this.selectedIndex == i2 ) {
                    g.fillRect(this.panelX + 8, 89 + (this.cursorRow * 18) + this.slideY + this.scrollOffset, 114, 16);
                }
                if ( i2 < this.topIndex + this.visibleRows ) {
                    g.setClip(62, 0, 116, 320);
                    g.drawImage(this.helpImages[ i2 ], 62 + this.itemOffsets[ i2 ], 91 + ((i2 - this.topIndex) * 18) + this.slideY + this.scrollOffset, 20);
                    g.setClip(0, 0, 240, 320);
                }
            }
        }
        // Titles wider than the row scroll sideways like a marquee
        if ( this.helpImages[ this.selectedIndex ].getWidth() > 116 ) {
            this.itemOffsets[ this.selectedIndex ] = this.itemOffsets[ this.selectedIndex ] - 2;
            // The title moves 2 pixels left per frame; once it has fully left the row it restarts
            // at x offset 116, just past the right edge.
            if ( this.itemOffsets[ this.selectedIndex ] < (-this.helpImages[ this.selectedIndex ].getWidth()) ) {
                this.itemOffsets[ this.selectedIndex ] = 116;
            }
        }
        if ( this.tipOpen && this.textReady ) {
            g.setColor(16777215);
            // Wrapping happens once per opening, to the 114-pixel highlight width, and lineCount
            // drives the scroll wrap points in update.
            if ( this.wrappedLines == null ) {
                this.wrappedLines = TextUtil.wrapText(tips[ this.selectedIndex ], UiMetrics.font, 114, "");
                this.lineCount = this.wrappedLines.size();
            }
            if ( this.cursorRow < 3 ) {
                for ( int line = 0; line < this.lineCount; line++ ) {
                    // Each line is clipped to a three-line window starting one row below the
                    // selected row, so textScroll slides the lines through it.
                    g.setClip(0, 89 + (this.cursorRow * 18) + 18, 240, UiMetrics.fontHeight * 3);
                    g.drawString((String) this.wrappedLines.elementAt(line), this.panelX + 8, 89 + (this.cursorRow * 18) + 18 + (UiMetrics.fontHeight * line) + this.textScroll, 20);
                    g.setClip(0, 0, 240, 320);
                }
            } else {
                for ( int line = 0; line < this.lineCount; line++ ) {
                    // In the lower-row case the window and the text also move by the negative
                    // scrollOffset, staying just under the lifted selected row.
                    g.setClip(0, 89 + (this.cursorRow * 18) + 18 + this.scrollOffset, 240, UiMetrics.fontHeight * 3);
                    g.drawString((String) this.wrappedLines.elementAt(line), this.panelX + 8, 89 + (this.cursorRow * 18) + 18 + (UiMetrics.fontHeight * line) + this.scrollOffset + this.textScroll, 20);
                    g.setClip(0, 0, 240, 320);
                }
            }
        }
        // The entrance slide is stepped here, so it advances once per drawn frame, and it stops
        // once leaving begins so update can take over.
        if ( !this.leaving && this.slideY < 0 ) {
            this.slideY += 20;
        }
        g.setClip(0, 0, 240, 320);
        GameManager.instance.gameData.drawLayer(g, -1, 1);
        if ( !this.leaving && this.fadeLevel > 0 ) {
            this.fadeLevel -= 10;
        }
    }

    /**
     * Both the title image and the ten help images are loaded from resources; any exception stops
     * the loading and is caught here, so the constructor still completes.
     */
    private void loadImages() {
        try {
            this.titleImage = Image.createImage("/menu/shezhi1.png");
            this.helpImages = new Image[ 10 ];
            for ( int i = 0; i < this.helpImages.length; i++ ) {
                this.helpImages[ i ] = Image.createImage(new StringBuffer().append("/menu/helpStr").append(i).append(".png").toString());
            }
        } catch ( Exception e ) {
        }
    }
}
