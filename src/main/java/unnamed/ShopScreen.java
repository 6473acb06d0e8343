/*
 * Runs a shop screen whose behaviour depends on mode: modes 0 to 2 buy from fixed item lists, mode
 * 3 sells the player's own items for a quarter of their table price, and mode 4 upgrades a hero's
 * gear by spending materials. The constructor sets the selectable range and loads the images for
 * the mode. Then update() is called to read the static GameCanvas key flags and change selection,
 * quantity, gold and inventory, and render() draws that same state. The fields selectedIndex,
 * scrollOffset, confirming and quantity are shared between update and render, and mode 4 gives
 * scrollOffset and quantity different meanings.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen {
	/**
	 * Modes 0 to 3 hold a panel at index 0 and a confirm box at index 1. Mode 4 holds six images:
	 * the panel, a slot cursor, two overlay images at 2 and 3, and one image per hero at 4 and 5.
	 */
	private Image[] images;
	/**
	 * Indexed by item type. The sell list uses index 46 for any type of 46 or above.
	 */
	private Image[] itemIcons;

    /**
     * In list modes this is the highlighted row's offset from baseIndex. In mode 4 it is the gear
     * slot (0 or 1), or -1 when the current hero has no gear.
     */
    private int selectedIndex;
    /**
     * In list modes this is the offset of the first of the three visible rows. In mode 4 it is the
     * index of the current hero, 0 or 1.
     */
    private int scrollOffset;

    /**
     * While true, update sends keys to the quantity dialog (or, in mode 4, the material dialog)
     * instead of moving the selection.
     */
    private boolean confirming;
    // In upgrade mode this doubles as the upgrade animation countdown
    private int quantity = 1;

    /**
     * Mode 0, 1 or 2 buys from itemLists[mode], mode 3 sells from inventory, and mode 4 upgrades
     * gear.
     */
    private int mode;

    /**
     * Only assigned in modes 0 to 2. Sell and upgrade modes never read it.
     */
    private byte[] itemIds;

    /**
     * baseIndex and lastIndex form an inclusive range, and update derives maxSelection as
     * lastIndex - baseIndex. If both are -1 in mode 4, there is no gear to pick.
     */
    private int baseIndex;
	private int lastIndex;
	
	private GameCanvas game;
	private Hero[] units;
	/**
	 * One painter is reused for every number, so setValue must come before each draw.
	 */
	private NumberDrawer numberPainter = new NumberDrawer();

    /**
     * Row t lists the material item ids needed to upgrade gear of type t, and materialCounts[t]
     * gives the amounts in the same positions. For example, type 3 needs 5 of item 39, 5 of 40, 3
     * of 41 and 1 of 42. Both tables have 24 rows, so only gear types 0 to 23 can be looked up.
     */
    private static int[][] materialIds = {{39}, {39, 40}, {39, 40, 41}, {39, 40, 41, 42}, {39, 40, 41, 42, 44},
	{39}, {39, 40}, {39, 40, 41}, {39, 40, 41, 42}, {39, 40, 41, 42, 45},
    {39}, {39, 40}, {39, 40, 41},
    {42}, {42, 43}, {42, 43, 44}, {42, 43, 44, 45},
    {39}, {39, 40}, {39, 40, 41},
    {43}, {42, 43}, {42, 43, 45}, {42, 43, 44, 45}};

    private static int[][] materialCounts = {{1}, {2, 1}, {5, 2, 1}, {5, 5, 3, 1}, {5, 5, 5, 2, 1},
    {1}, {2, 1}, {5, 2, 1}, {5, 5, 3, 1}, {5, 5, 5, 2, 1},
    {1}, {2, 1}, {3, 2, 1}, 
    {1}, {1, 1}, {1, 1, 1}, {1, 1, 1, 1},
    {1}, {2, 1}, {3, 2, 1},
    {1}, {1, 1}, {1, 1, 1}, {1, 1, 1, 1}};

	/**
	 * Rows are the fixed stock for modes 0, 1 and 2, chosen by mode in the constructor.
	 */
	private static byte[][] itemLists = {
		{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23},
		{24, 25, 26, 27, 28, 29, 30, 32, 33, 34, 35, 36, 37},
		{39, 40, 41, 42, 43, 44, 45}
    };
    public ShopScreen(int mode, GameCanvas game, Image[] itemIcons) {
        this.mode = mode;
        this.game = game;
        this.units = game.heroes;
        this.itemIcons = itemIcons;

		if (mode == 0 || mode == 1 || mode == 2) {
			itemIds = itemLists[mode];
			baseIndex = 0;
			lastIndex = itemIds.length - 1;
		} else if (mode == 3) {
			baseIndex = 0;
			// An empty inventory gives lastIndex -1. update and render both return early before
			// indexing in that case.
			lastIndex = game.items.size() - 1;
		} else if (mode == 4) {
			// Zero means no upgrade countdown is running.
			quantity = 0;
			// The range follows which of hero 0's two gear slots hold an item. When both are
			// filled, selectedIndex keeps its default of 0.
			if (units[0].gear[0] == null && units[0].gear[1] == null) {
				baseIndex = -1;
				lastIndex = -1;
				selectedIndex = -1;
			} else if (units[0].gear[0] != null && units[0].gear[1] != null) {
				baseIndex = 0;
				lastIndex = 1;
			} else if (units[0].gear[0] != null) {
				baseIndex = 0;
				lastIndex = 0;
				selectedIndex = 0;
			} else {
				baseIndex = 1;
				lastIndex = 1;
				selectedIndex = 1;
			}
		}

		loadImages(mode);
    }

    private void loadImages(int mode) {
        switch (mode) {
            case 0:
                images = new Image[2];
                images[0] = Ui.loadImage("/obj/shop");
                images[1] = Ui.loadImage("/obj/shop0");
                break;
            case 1:
			case 2:
			case 3:
                images = new Image[2];
                images[0] = Ui.loadImage("/obj/shop");
                images[1] = Ui.loadImage("/obj/shop0");
                break;
            case 4:
                images = new Image[6];
				
                for (int i = 0; i < 4; i++) {
                    // Loads better0 to better3 into slots 0 to 3. renderUpgrade draws 2 and 3 as
                    // the countdown overlay.
                    images[i] = Ui.loadImage("/obj/better" + i);
                }

                images[4] = Ui.loadImage("/ui/ui1_6");
                images[5] = Ui.loadImage("/ui/ui1_7");
                break;
        }
    }

    /**
     * Counts separate inventory entries of a type. Mode 0 adds one Item per unit bought, so its
     * owned figure is an entry count and not a stack count.
     */
    private int countItems(int itemId) {
        int count = 0;
        Item item = null;

        for (int i = 0; i < game.items.size(); i++) {
            item = (Item) game.items.elementAt(i);
            if (item.type == itemId) {
                count++;
            }
        }

        return count;
    }

    /**
     * Handles one update's input for the current mode. Dialog branches call GameCanvas.clearKeys()
     * after reading the key flags.
     */
    public final void update() {
		Item item;
		int maxSelection = lastIndex - baseIndex;
		if (mode == 3) {
            // Returns before elementAt, which would fail on an empty inventory.
            if(game.items.size() == 0){return;}
			// baseIndex is always 0 in mode 3, so selectedIndex is used directly as the inventory
			// index.
			item = (Item)game.items.elementAt(selectedIndex);
			if (confirming) {
				if (GameCanvas.upKey) {
					quantity ++;
					// Up and down wrap quantity through 1 to item.count.
					if (quantity > item.count) {
						quantity = 1;
					}
				} else if (GameCanvas.downKey) {
					quantity --;
					if (quantity < 1) {
						quantity = item.count;
					}
				} else if (GameCanvas.fireKey) {
					// Multiplies before the integer division. For example, price 30 and quantity 3
					// gives 90 / 4 = 22 gold.
					game.player.gold += Integer.parseInt(GameData.itemTable[item.type][2]) * quantity / 4;
					item.consume(quantity);
					// When a stack runs out it is removed and the range rebuilt. Selection and
					// scroll each move up one and are clamped at 0 so they stay inside the shorter
					// list.
					if (item.count <= 0) {
						game.items.removeElement(item);
						baseIndex = 0;
						lastIndex = game.items.size() - 1;
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = 0;
						}
						scrollOffset--;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
					}
					confirming = false;
					quantity = 1;
				} else if (GameCanvas.softKeyRight) {
					quantity = 1;
					confirming = false;
				}
				GameCanvas.clearKeys();
			} else {
				if (GameCanvas.upKey) {
					selectedIndex --;
					if (selectedIndex < 0) {
						selectedIndex = maxSelection;
					}
					// Wrapping from the top scrolls so the last three rows show. For example,
					// maxSelection 5 gives scrollOffset 3, which shows rows 3 to 5. Otherwise any
					// move that lands above row 2 scrolls up by one.
					if (selectedIndex == maxSelection && maxSelection > 1) {
						scrollOffset = maxSelection - 2;
					} else if (selectedIndex > 1) {
						scrollOffset--;
					}
				} else if (GameCanvas.downKey) {
					selectedIndex ++;
					if(selectedIndex > maxSelection){selectedIndex = 0;}
					// Once past row 2, the selection stays on the third visible row. For example,
					// selectedIndex 4 gives scrollOffset 2, which shows rows 2 to 4.
					if (selectedIndex > 2) {
						scrollOffset = selectedIndex - 2;
					} else {
						scrollOffset = 0;
					}
				} else if (GameCanvas.fireKey) {
					confirming = true;
				}
			}
		} else if (mode == 4) {
			// A positive quantity is the upgrade countdown. It drops by one per update and clears
			// input so nothing else can happen. When it reaches zero, the chosen gear gains one
			// bonus and the hero's stats are recalculated.
			if (quantity > 0) {
				GameCanvas.clearKeys(); // 强化中不可离开
				quantity--;
				if (quantity == 0) {
					units[scrollOffset].gear[selectedIndex].bonus++;
					units[scrollOffset].recalcStats();
					GameCanvas.addMessage("强化成功！");
				}
			} else if (!confirming) {
				// Key 0 toggles between heroes 0 and 1 and rebuilds the slot range as the
				// constructor does. Here a hero with both slots filled always starts on slot 0.
				if (GameCanvas.key0) {
					scrollOffset = scrollOffset == 0 ? 1 : 0;
					if (units[scrollOffset].gear[0] == null && units[scrollOffset].gear[1] == null) {
						baseIndex = -1;
						lastIndex = -1;
						selectedIndex = -1;
					} else if (units[scrollOffset].gear[0] != null && units[scrollOffset].gear[1] != null) {
						baseIndex = 0;
						lastIndex = 1;
						selectedIndex = 0;
					} else if (units[scrollOffset].gear[0] != null) {
						baseIndex = 0;
						lastIndex = 0;
						selectedIndex = 0;
					} else {
						baseIndex = 1;
						lastIndex = 1;
						selectedIndex = 1;
					}
				}
				if (baseIndex != -1) {
					if (GameCanvas.upKey || GameCanvas.downKey) {
						// With two slots, up and down swap between them. With one slot baseIndex
						// equals lastIndex, so the selection does not move.
						selectedIndex = selectedIndex == baseIndex ? lastIndex : baseIndex;
					} else if (GameCanvas.fireKey) {
						confirming = true;
					}
				}
			} else {
				// The left soft key checks that every required material exists in enough quantity
				// before anything is spent. It looks at the first inventory entry of each type
				// only.
				if (GameCanvas.softKeyLeft) {
					boolean sufficient = false;
					if (selectedIndex != -1) {
						item = units[scrollOffset].gear[selectedIndex];
						sufficient = true;

						// Indexes the tables by the gear's item type, so that type must be below
						// 24.
						for (int i = 0; i < materialIds[item.type].length; i++) {
							Item material = findItem(materialIds[item.type][i]);
							
							if (material == null) {
								sufficient = false;
								break;
							}
							if (material.count < materialCounts[item.type][i]) {
								sufficient = false;
								break;
							}
						}
					}
					if (sufficient) {
						// Starting the countdown at 34 gives 34 updates of animation.
						// renderUpgrade also uses 34 to size the fill bar.
						quantity = 34;
						confirming = false;
						item = units[scrollOffset].gear[selectedIndex];
						for (int i = 0; i < materialIds[item.type].length; i++) {
							Item material = findItem(materialIds[item.type][i]);
							// The cost comes from the same first-found entry that was checked. An
							// entry that drops to zero or below is removed.
							material.count -= materialCounts[item.type][i];
							if (material.count <= 0) {
								game.items.removeElement(material);
							}
						}
					} else {
						GameCanvas.addMessage("材料不足");
					}
				} else if (GameCanvas.softKeyRight) {
					confirming = false;
				}
				GameCanvas.clearKeys();
			}
        } else {
            // Buy modes read the item id from the current list through the baseIndex-relative
            // selection.
            byte itemId = itemIds[baseIndex + selectedIndex];
            if (confirming) {
                Item ownedItem = game.findItem(itemId);
                int unitPrice = Integer.parseInt(GameData.itemTable[itemId][2]);
                // This is how many units the gold covers. For example, 250 gold at a price of 40
                // gives 6.
                int maxQ = game.player.gold / unitPrice;
                int maxStock = 0;

                // Mode 0 stores each unit as its own entry, so the cap is 99 minus the number of
                // inventory entries. Modes 1 and 2 stack, so the cap is 99 minus the owned count.
                // For example, owning 90 allows 9.
                if (ownedItem != null) {
                    if (mode == 0) {
                        maxStock = 99 - game.items.size();
                    } else {
                        maxStock = 99 - ownedItem.count;
                    }
                } else {
                    maxStock = mode == 0 ? 99 - game.items.size() : 99;
                }

                // The limit is the smaller of affordable and storable. With 6 affordable and 9
                // storable, the limit is 6.
                int maxBuyAmount = 0;
                if (maxQ > maxStock) {
                    maxBuyAmount = maxStock;
                } else {
                    maxBuyAmount = maxQ;
                }

                // Up and down wrap quantity through 1 to maxBuyAmount.
                if (GameCanvas.upKey) {
                    quantity++;
                    if (quantity > maxBuyAmount) {
                        quantity = 1;
                    }
                } else if (GameCanvas.downKey) {
                    quantity--;
                    if (quantity < 1) {
                        quantity = maxBuyAmount;
                    }
                } else if (GameCanvas.fireKey) {
                    if (mode == 0) {
                        int price = Integer.parseInt(GameData.itemTable[itemId][2]);

                        // Quantity was already capped by affordability, so the total charged does
                        // not exceed gold even though only one unit's price is checked here.
                        if (game.player.gold >= price) {
                            game.player.gold -= price * quantity;
                            for (int i = 0; i < quantity; i++) {
                                Item newItem = new Item(itemId, game.equipIcons);
                                game.items.addElement(newItem);
                            }
                            confirming = false;
                            GameCanvas.addMessage("获得" + GameData.itemTable[itemId][0] + "X" + quantity);
                            quantity = 1;
                        } else {
                            GameCanvas.addMessage("金钱不足");
                        }
                    } else {
                        // In stacking modes, a new Item gets quantity - 1 added and an existing
                        // stack gets quantity added.
                        if (quantity >= 1) {
                            if (ownedItem == null) {
                                Item newItem = new Item(itemId, game.equipIcons);
                                newItem.addCount(quantity - 1);
                                game.items.addElement(newItem);
                            } else {
                                ownedItem.addCount(quantity);
                            }
                            GameCanvas.addMessage("获得" + GameData.itemTable[itemId][0] + "X" + quantity);
                        }
                        game.player.gold -= Integer.parseInt(GameData.itemTable[itemId][2]) * quantity;
                        quantity = 1;
                        confirming = false;
                    }
                } else if (GameCanvas.softKeyRight) {
                    quantity = 1;
                    confirming = false;
                }
                GameCanvas.clearKeys();
            } else {
                if (GameCanvas.upKey) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = maxSelection;
                    }
                    if (selectedIndex == maxSelection && maxSelection > 1) {
                        scrollOffset = maxSelection - 2;
                    } else if (selectedIndex > 1) {
                        scrollOffset--;
                    }
                } else if (GameCanvas.downKey) {
                    selectedIndex++;
                    if(selectedIndex>maxSelection){selectedIndex = 0;}
                    if (selectedIndex > 2) {
                        scrollOffset = selectedIndex - 2;
                    } else {
                        scrollOffset = 0;
                    }
                } else if (GameCanvas.fireKey) {
                    // The dialog opens only if the inventory has fewer than 99 entries and the
                    // gold covers one unit. Modes 1 and 2 also refuse when the owned stack is
                    // already 99 or more.
                    switch (mode) {
                        case 0:
                            if (game.items.size() < 99) {
                                int requiredAmount = Integer.parseInt(GameData.itemTable[itemId][2]);

                                if (game.player.gold >= requiredAmount) {
                                    confirming = true;
                                } else {
                                    GameCanvas.addMessage("金钱不足");
                                }
                            } else {
                                GameCanvas.addMessage("背包已经是上限");
                            }
                            break;
                        case 1:
                        case 2:
						if (game.items.size() < 99) {
							Item ownedItem = game.findItem(itemId);
							int price = Integer.parseInt(GameData.itemTable[itemId][2]);
							if (game.player.gold >= price) {
								if (ownedItem == null) {
									confirming = true;
								} else if (ownedItem.count >= 99) {
									GameCanvas.addMessage("数量已经是上限");
								} else {
									confirming = true;
								}
							} else {
								GameCanvas.addMessage("金钱不足");
							}
                            } else {
                                GameCanvas.addMessage("背包已经是上限");
                            }
                            break;
                    }

                }
            }
        }
    }
    /**
     * Mode 3 draws the inventory sell list here. The other modes use renderList or renderUpgrade.
     */
    public final void render(Graphics g) {
        int endIndex = 0;
        Item selectedItem = null;
        if (mode == 3) {
            Item item = null;
            g.drawImage(images[0], 120, 160, 3);

            // Shows up to three rows, starting at baseIndex + scrollOffset and capped at
            // lastIndex.
            endIndex = (baseIndex + scrollOffset + 2) < lastIndex ?
            baseIndex + scrollOffset + 2 : lastIndex;
            int startIndex = baseIndex + scrollOffset;
            Ui.drawProgressBar(g, 186, 85, 5, 62, selectedIndex, lastIndex - baseIndex);
            numberPainter.setValue(game.player.gold, 91, 155, 3);
            numberPainter.draw(g);

            // Returns after the gold is drawn, so an empty inventory still shows the panel and
            // gold but no rows or selection.
            if(game.items.size() == 0){return;}
            Ui.drawRoundPanel(g, 71, 81 + (selectedIndex - scrollOffset) * 23, 70, 20);
            for (int i = startIndex; i <= endIndex; i++) {
                item = (Item) game.items.elementAt(i);
                // Item types from 46 up share icon 46.
                if (item.type < 46) {
                    g.drawImage(itemIcons[item.type], 50, 84 + (i - startIndex) * 24, 20);
                } else {
                    g.drawImage(itemIcons[46], 50, 84 + (i - startIndex) * 24, 20);
                }

                if (i == baseIndex + selectedIndex) {
                    selectedItem = item;
                    Ui.drawText(g, GameData.itemTable[item.type][0], 106, 100 + (i - startIndex) * 24, 33);
                    // The shown price is a quarter of the table price, matching what update pays
                    // on a sale.
                    Ui.drawText(g, "" + (Integer.parseInt(GameData.itemTable[item.type][2]) / 4), 163,
                            100 + (i - startIndex) * 24, 33);
                } else {
                    Ui.drawText(g, GameData.itemTable[item.type][0], 106, 100 + (i - startIndex) * 24, 33);
                    Ui.drawText(g, "" + (Integer.parseInt(GameData.itemTable[item.type][2]) / 4), 163,
                            100 + (i - startIndex) * 24, 33);
                }
            }

            // selectedItem is set inside the loop, so this depends on the selected row lying in
            // the visible window.
            Ui.drawScrollingText(g, GameData.itemTable[selectedItem.type][1], 8, 202, 3, false);
            Ui.drawText(g, "" + selectedItem.count, 163, 196, 33);

            if (confirming) {
                g.drawImage(images[1], 120, 210, 3);
                g.drawImage(itemIcons[selectedItem.type < 46 ? selectedItem.type : 46], 54, 189, 20);

                Ui.drawText(g, GameData.itemTable[selectedItem.type][0], 112, 208, 33);
                Ui.drawText(g, "" + quantity, 170, 208, 33);
                // Shows the sale total using the same multiply-then-divide-by-4 as update.
                Ui.drawText(g, "" + (Integer.parseInt(GameData.itemTable[selectedItem.type][2]) * quantity / 4), 132, 236, 33);
            }
        } else if (mode == 4) {
			renderUpgrade(g);
		} else {
			renderList(g);
		}
    }

	/**
	 * Draws a buy list for modes 0 to 2 with three visible rows, the selection highlight, the
	 * description, gold, owned count and an optional quantity dialog.
	 */
	private void renderList(Graphics g) {
		Item item = null;
		g.drawImage(images[0], 120, 160, 3);

		int endIndex = (baseIndex + scrollOffset + 2) < lastIndex ?
			baseIndex + scrollOffset + 2 : lastIndex;
		int startIndex = baseIndex + scrollOffset;
	
		Ui.drawRoundPanel(g, 71, 81 + (selectedIndex - scrollOffset) * 24, 70, 20);

		for (int i = startIndex; i <= endIndex; i++) {
			g.drawImage(itemIcons[itemIds[i]], 49, 84 + (i - startIndex) * 24, 20);
			Ui.drawText(g, GameData.itemTable[itemIds[i]][0], 106, 100 + (i - startIndex) * 24, 33);
			Ui.drawText(g, GameData.itemTable[itemIds[i]][2], 163, 100 + (i - startIndex) * 24, 33);
		}

		Ui.drawScrollingText(g, GameData.itemTable[itemIds[baseIndex + selectedIndex]][1], 8, 202, 3, false);

		Ui.drawProgressBar(g, 186, 86, 5, 62, selectedIndex, lastIndex - baseIndex);
		numberPainter.setValue(game.player.gold, 86, 155, 3);
		numberPainter.draw(g);

		int id = itemIds[baseIndex + selectedIndex];

		if (mode == 0) {
			// In mode 0 the owned count is the number of matching entries. Other modes show the
			// first stack's count, or 0 if there is none.
			Ui.drawText(g, "" + countItems(id), 163, 196, 33);
		} else {
			item = game.findItem(id);
			if (item == null) {
				Ui.drawText(g, "0", 163, 196, 33);
			} else {
				Ui.drawText(g, "" + item.count, 163, 196, 33);
			}
		}

		if (confirming) {
			g.drawImage(images[1], 120, 210, 3);
			g.drawImage(itemIcons[id], 53, 189, 20);
			Ui.drawText(g, GameData.itemTable[id][0], 112, 208, 33);
			Ui.drawText(g, "" + quantity, 170, 208, 33);
			// Shows the total cost for the chosen quantity at full table price.
			Ui.drawText(g, "" + (Integer.parseInt(GameData.itemTable[id][2]) * quantity), 132, 236, 33);
		}
	}

	/**
	 * Draws the upgrade screen in this order: hero image and stats, help text, gear slots and
	 * cursor, then the countdown overlay or the material dialog on top.
	 */
	private void renderUpgrade(Graphics g) {
		Item item = null;
		g.drawImage(images[0], 120, 160, 3);
		// scrollOffset selects hero 0 or 1, so it picks images 4 or 5.
		g.drawImage(images[4 + scrollOffset], 56, 90, 20);
		int numValue = 0;

		// Slot 0 is paired with attack and slot 1 with defense. The selected slot's stat is drawn
		// with style 1 from the max getter, and the other with style 0 from the current getter.
		if (selectedIndex == 0) {
			numValue = units[scrollOffset].getMaxAttack();
			numberPainter.setValue(numValue, 151, 88, 1);
		} else {
			numValue = units[scrollOffset].getAttack();
			numberPainter.setValue(numValue, 151, 88, 0);
		}
		numberPainter.draw(g);

		if (selectedIndex == 1) {
			numValue = units[scrollOffset].getMaxDefense();
			numberPainter.setValue(numValue, 151, 101, 1);
		} else {
			numValue = units[scrollOffset].getDefense();
			numberPainter.setValue(numValue, 151, 101, 0);
		}
		numberPainter.draw(g);

		numValue = units[scrollOffset].hitRate;
		numberPainter.setValue(numValue, 151, 114, 0);
		numberPainter.draw(g);

		numValue = units[scrollOffset].agility;
		numberPainter.setValue(numValue, 151, 126, 0);
		numberPainter.draw(g);

		Ui.drawScrollingText(g, "上下键选择装备5键强化0键换人", 8, 196, 3, false);

		// A hero with no gear gets stats and help text only.
		if (baseIndex == -1) {
			return;
		}

		// The cursor moves down 24 pixels per slot, in step with the gear rows below.
		g.drawImage(images[1], 151, 147 + selectedIndex * 24, 20);

		for (int i = 0; i < units[scrollOffset].gear.length; i++) {
			if (units[scrollOffset].gear[i] != null) {
				item = units[scrollOffset].gear[i];
				g.drawImage(itemIcons[item.type], 52, 149 + i * 24, 20);
				item.drawLabel(g, 110, 145 + i * 24 + GameData.fontHeight);
			}
		}

		// Draws while the countdown is running.
		if (quantity > 0) {
			Ui.drawTiledFrame(g, game.choiceIcons, 40, 130, 160, 60);
			g.drawImage(images[2], 120, 160, 3);
			// Clip the bar image so it fills up as the countdown runs
			g.setClip(240 - images[3].getWidth() >> 1, 346 - images[3].getHeight() >> 1, (34 - quantity) << 2, images[3].getHeight());
			g.drawImage(images[3], 120, 173, 3);
		}

		if (confirming) {
			Ui.drawTiledFrame(g, game.choiceIcons, 40, 80, 160, 160);
			item = units[scrollOffset].gear[selectedIndex];
			g.setColor(0xFFFFFF);
			g.drawString("需要材料", 120, 89, 17);

			// Lists each required material's icon and its name with the count needed, one font
			// height apart.
			for (int i = 0; i < materialIds[item.type].length; i++) {
				String materialInfo = GameData.itemTable[materialIds[item.type][i]][0] + "X" + materialCounts[item.type][i];
				g.drawImage(itemIcons[materialIds[item.type][i]], 50, 120 + i * GameData.fontHeight, 20);
				g.drawString(materialInfo, 68, 115 + i * GameData.fontHeight, 20);
			}
		}
	}

	/**
	 * Returns the first inventory entry of the given type, or null if there is none.
	 */
	private Item findItem(int itemId) {
		Item item = null;

		for (int i = 0; i < game.items.size(); i++) {
			item = (Item) game.items.elementAt(i);
			if (itemId == item.type) {
				return item;
			}
		}

		return null;
	}
}
