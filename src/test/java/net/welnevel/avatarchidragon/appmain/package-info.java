// Item art, the avatar and the exports need real pixels.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package net.welnevel.avatarchidragon.appmain;

import org.robolectric.annotation.GraphicsMode;
