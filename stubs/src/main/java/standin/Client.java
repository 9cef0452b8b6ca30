// Stand-in for the game client: loads the mod as Forge does, opens the main menu, starts the integrated
// server and joins a server, whose part it plays by sending each input line as a verifiq:auth body.
package standin;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.client.CCustomPayloadPacket;
import net.minecraft.network.play.server.SCustomPayloadPlayPacket;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.event.server.FMLServerStartingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class Client {
	private static final EventBus MOD_BUS = FMLJavaModLoadingContext.get().getModEventBus();

	public static void main(String[] args) throws Exception {
		Minecraft mc = new Minecraft(args.length > 0 ? args[0] : null);
		EmbeddedChannel server = start(mc);
		Thread input = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					send(server, line).forEach(System.out::println);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mc.func_71400_g();
		}, "Server");
		input.setDaemon(true);
		input.start();
		mc.stopped.await();
	}

	// Loads the mod, runs its lifecycle, opens the main menu, starts the integrated server and joins
	public static EmbeddedChannel start(Minecraft mc) throws Exception {
		Class<?> mod = Class.forName("org.belnoria.suncore.verifiq");
		mod.getConstructor().newInstance();
		for (Class<?> nested : mod.getClasses()) {
			Mod.EventBusSubscriber subscriber = nested.getAnnotation(Mod.EventBusSubscriber.class);
			if (subscriber != null) (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? MOD_BUS : MinecraftForge.EVENT_BUS).register(nested);
		}
		MOD_BUS.post(new RegistryEvent.Register<Block>());
		MOD_BUS.post(new FMLCommonSetupEvent());
		clientSetup();
		MOD_BUS.post(new InterModEnqueueEvent());
		MOD_BUS.post(new InterModProcessEvent(mod.getAnnotation(Mod.class).value()));
		show(new Screen(new StringTextComponent("Main Menu")));
		MinecraftForge.EVENT_BUS.post(new FMLServerStartingEvent());
		return join(mc);
	}

	// Joins a server over an embedded channel, made the game's connection; gives the server's end
	public static EmbeddedChannel join(Minecraft mc) {
		EmbeddedChannel channel = new EmbeddedChannel();
		channel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter());
		mc.connection = new NetworkManager(channel);
		MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggedInEvent(mc.connection));
		return channel;
	}

	public static void clientSetup() {
		FMLClientSetupEvent event = new FMLClientSetupEvent(Minecraft::func_71410_x);
		MOD_BUS.post(event);
		event.runWork();
	}

	// Opens a screen: the one that GuiOpenEvent leaves is shown, drawn once at 400x240
	public static Screen show(Screen screen) {
		GuiOpenEvent event = new GuiOpenEvent(screen);
		MinecraftForge.EVENT_BUS.post(event);
		Screen shown = event.getGui();
		System.out.println("Showing " + shown.getClass().getSimpleName() + ": " + shown.field_230704_d_.getString());
		shown.init(400, 240);
		shown.func_230430_a_(new MatrixStack(), 0, 0, 0);
		return shown;
	}

	// As the server: sends a verifiq:auth body, and gives the channel and string of each packet sent back
	public static List<String> send(EmbeddedChannel server, String body) {
		server.writeInbound(new SCustomPayloadPlayPacket(new ResourceLocation("verifiq", "auth"), new PacketBuffer(Unpooled.copiedBuffer(body, StandardCharsets.UTF_8))));
		List<String> replies = new ArrayList<>();
		for (Object out; (out = server.readOutbound()) != null; ) {
			CCustomPayloadPacket packet = (CCustomPayloadPacket) out;
			replies.add(packet.channel + " " + packet.data.readString());
		}
		return replies;
	}
}
