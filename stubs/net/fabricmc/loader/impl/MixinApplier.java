// Stand-in for the loader's Mixin runtime: applies only what Vigil's mixin uses (@Shadow fields and
// an @Inject at an INVOKE, shifted AFTER or not) to a class that is not loaded yet; not the real library.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MixinApplier {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";

    private MixinApplier() {
    }

    /** Applies each mixin that the config names and defines its transformed target classes. */
    public static void apply(ClassLoader loader, String configName) throws Exception {
        JsonObject config;
        try (InputStream in = loader.getResourceAsStream(configName)) {
            if (in == null) throw new IllegalStateException("Mixin config " + configName + " not found");
            config = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        for (JsonElement name : config.getAsJsonArray("mixins")) {
            ClassNode mixin = read(loader, (pkg + "." + name.getAsString()).replace('.', '/'));
            for (Object target : (List<?>) value(annotation(mixin.invisibleAnnotations, mixin.visibleAnnotations, MIXIN), "value")) {
                ClassNode targetClass = read(loader, ((Type) target).getInternalName());
                merge(mixin, targetClass);
                ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                targetClass.accept(writer);
                Class<?> anchor = Class.forName(targetClass.superName.replace('/', '.'), false, loader);
                MethodHandles.privateLookupIn(anchor, MethodHandles.lookup()).defineClass(writer.toByteArray());
            }
        }
    }

    private static void merge(ClassNode mixin, ClassNode target) {
        // Only @Inject handlers are copied into the target, under their own names; Mixin renames
        // merged handlers, merges the mixin's other members and checks that @Shadow targets exist.
        for (MethodNode handler : new ArrayList<>(mixin.methods)) {
            AnnotationNode inject = annotation(handler.invisibleAnnotations, handler.visibleAnnotations, INJECT);
            if (inject == null) continue;
            retarget(handler, mixin.name, target.name);
            target.methods.add(handler);
            List<?> methods = (List<?>) value(inject, "method");
            AnnotationNode at = (AnnotationNode) ((List<?>) value(inject, "at")).get(0);
            // Any ordinal, slice or local capture in the annotation is ignored, unlike Mixin.
            if (!"INVOKE".equals(value(at, "value"))) throw new UnsupportedOperationException("Only @At(\"INVOKE\") is supported");
            String invoke = (String) value(at, "target");
            Object shift = value(at, "shift");
            boolean after = shift != null && "AFTER".equals(((String[]) shift)[1]);
            int injected = 0;
            for (MethodNode method : target.methods) {
                // The method value must equal the name exactly; Mixin also accepts names with
                // descriptors and wildcard selectors.
                if (!methods.contains(method.name)) continue;
                for (AbstractInsnNode insn : method.instructions.toArray()) {
                    if (insn instanceof MethodInsnNode call && invoke.equals("L" + call.owner + ";" + call.name + call.desc)) {
                        InsnList callback = callback(target.name, method, handler);
                        if (after) method.instructions.insert(insn, callback);
                        else method.instructions.insertBefore(insn, callback);
                        injected++;
                    }
                }
            }
            if (injected == 0) throw new IllegalStateException("Injection point of " + handler.name + " not found in " + target.name);
        }
    }

    /** this, the method's arguments and a new CallbackInfo, passed to the handler. */
    private static InsnList callback(String owner, MethodNode method, MethodNode handler) {
        InsnList list = new InsnList();
        list.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int local = 1;
        for (Type arg : Type.getArgumentTypes(method.desc)) {
            list.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), local));
            local += arg.getSize();
        }
        list.add(new TypeInsnNode(Opcodes.NEW, CALLBACK_INFO));
        list.add(new InsnNode(Opcodes.DUP));
        list.add(new LdcInsnNode(method.name));
        // The CallbackInfo is always made not cancellable, whatever the @Inject says; Mixin passes
        // the annotation's cancellable flag.
        list.add(new InsnNode(Opcodes.ICONST_0));
        list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, CALLBACK_INFO, "<init>", "(Ljava/lang/String;Z)V", false));
        boolean isPrivate = (handler.access & Opcodes.ACC_PRIVATE) != 0;
        list.add(new MethodInsnNode(isPrivate ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL, owner, handler.name, handler.desc, false));
        return list;
    }

    /** Points the handler's own-class references (shadowed fields, its frames) at the target class. */
    private static void retarget(MethodNode handler, String from, String to) {
        for (AbstractInsnNode insn : handler.instructions) {
            if (insn instanceof FieldInsnNode field && field.owner.equals(from)) field.owner = to;
            if (insn instanceof MethodInsnNode call && call.owner.equals(from)) call.owner = to;
            if (insn instanceof FrameNode frame) {
                if (frame.local != null) frame.local.replaceAll(type -> from.equals(type) ? to : type);
                if (frame.stack != null) frame.stack.replaceAll(type -> from.equals(type) ? to : type);
            }
        }
        if (handler.localVariables != null) {
            for (LocalVariableNode variable : handler.localVariables) {
                if (variable.desc.equals("L" + from + ";")) variable.desc = "L" + to + ";";
            }
        }
    }

    private static ClassNode read(ClassLoader loader, String internalName) throws Exception {
        try (InputStream in = loader.getResourceAsStream(internalName + ".class")) {
            if (in == null) throw new IllegalStateException("Class " + internalName + " not found");
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> invisible, List<AnnotationNode> visible, String desc) {
        List<AnnotationNode> all = new ArrayList<>();
        if (invisible != null) all.addAll(invisible);
        if (visible != null) all.addAll(visible);
        return all.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String name) {
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) return annotation.values.get(i + 1);
        }
        return null;
    }
}
